/*
 * Holds SignalFx output settings and converter tables and turns them into a running
 * SyslogToSignalFxConsumer. Setters set hasChanges only when a value really differs, so
 * startConsumer can hand back the existing consumer when noChanges() holds. Otherwise it calls
 * stopConsumer(), builds a SignalFxOutput from realm, token, source and timeout, and wires it with
 * the queue, the converters and the inherited thread and interval settings. Converter tables must
 * be loaded before startConsumer, because the map held at that moment is what the builder
 * receives.
 */
package com.lanvovel.output.sf;

import com.lanvovel.output.AbstractClientConfigurator;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.ISyslogConsumer;
import com.lanvovel.output.OutputStat;
import com.lanvovel.output.opentelemetry.ConfigurableMessageConverter;
import com.lanvovel.output.opentelemetry.IMessageConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignalFxClientConfigurator extends AbstractClientConfigurator {
	
	private static final Log log = LogFactory.getLog(SignalFxClientConfigurator.class);
    
	private String realm;
	private String orgToken;
	private String source;
	private int timeoutMillis;
	private int outMsgSize;
	private Map<String, IMessageConverter> converters;
	
	public SignalFxClientConfigurator(ILogService logService) {
		super(logService);
    }
	
	@Override
	public synchronized ISyslogConsumer startConsumer() {
		if (noChanges()) {
            if (log.isDebugEnabled()) {
                log.debug(name + " output no changes");
            }
            return consumer;
		}
		
		stopConsumer();
		
		try {
			final SignalFxOutput output = new SignalFxOutput(realm, orgToken, source, timeoutMillis);
			
			final ByteArrayQueue msgQueue = configureMessagesQueue();
			
			// The entry is read, not removed, so a later rebuild keeps the default converter; an nfc
			// id "default" gets that same converter.
			final IMessageConverter dfltCvt = converters != null ? converters.get("default") : null;
			
			// The builder may add its own "20103" entry to this same converters map before copying
			// it, so the field held here can gain an entry.
			consumer = SyslogToSignalFxConsumer.builder()
					.setOutput(output)
					.setMsgQueue(msgQueue)
					.setDfltCvt(dfltCvt)
					.setConverters(converters)
					.setThreadCnt(outThreads)
					.setReportIntervalMillis(outIntMillis)
					.setMaxReportSize(outMsgSize)
					.build();
			
			testAndStartConsumer();
			return consumer;
		} catch(Throwable t) {
			// Any failure, such as an empty realm or token rejected by SignalFxOutput, triggers
			// close() and then reaches the caller unchanged.
			close();
			throw t;
		}
	}
	
	@Override
	public OutputStat getStat() {
		// Reads the inherited queue field once into a local, so the null check and the statistics
		// call see the same queue.
		ByteArrayQueue q = msgQueue;
		return q != null ? q.getStatistics(true) : null;
	}
	
	public void setRealm(String realm) {
		// The comparison is case-sensitive and null-safe, so setting the same string again, or
		// null over null, leaves hasChanges untouched.
		if (!Strings.CS.equals(realm, this.realm)) {
			hasChanges = true;
			this.realm = realm;
		}
	}
	
	public void setOrgToken(String orgToken) {
		if (!Strings.CS.equals(orgToken, this.orgToken)) {
			hasChanges = true;
			this.orgToken = orgToken;
		}
	}
	
	public void setSource(String source) {
		if (!Strings.CS.equals(source, this.source)) {
			hasChanges = true;
			this.source = source;
		}
	}
	
	public void setTimeoutMillis(int timeoutMillis) {
		if (timeoutMillis != this.timeoutMillis) {
			hasChanges = true;
			this.timeoutMillis = timeoutMillis;
		}
	}
	
	public void setOutMsgSize(int outMsgSize) {
		if (outMsgSize != this.outMsgSize) {
			hasChanges = true;
			this.outMsgSize = outMsgSize;
		}
	}
	
	Map<String, IMessageConverter> getConverters() {
		return converters;
	}
	
	public int configureDefaultConverters() {
		// Clearing first means that a missing or unreadable resource leaves no converters, and the
		// consumer builder then falls back to its built-in tables.
		converters = null;
		
		final InputStream input = getClass().getResourceAsStream("/signalfx.conf");
		if(input == null) {
			log.warn("Default signalfx.conf not found");
			return 0;
		}
		
		// The reader uses the platform default charset and is closed by try-with-resources; the
		// result is the number of converters read from the resource.
		try(final Reader reader = new InputStreamReader(input)) {
			return addCustomConverters(reader);
		} catch (Exception e) {
			log.warn("Default signalfx.conf read failed", e);
			return 0;
		}
	}
	
	/**
	 * Replaces every loaded converter with those from the reader, whereas addCustomConverters
	 * merges them into the current table.
	 */
	public int setCustomConverters(Reader reader) throws IOException {
		converters = null;
		return addCustomConverters(reader);
	}
	
	public int addCustomConverters(Reader reader) throws IOException {
		return addConverters(ConfigurableMessageConverter.readConverters(reader));
	}
	
	/**
	 * The first non-null table is adopted as it is, not copied, and later ones are merged with
	 * putAll, so a repeated id takes the newer converter. The count returned is the size of the
	 * incoming table, not the total: loading 3 defaults and then 2 custom converters, one with a
	 * repeated id, returns 2 while the table holds 4.
	 */
	private int addConverters(Map<String, IMessageConverter> converters) {
		if(converters != null) {
			if(this.converters == null) {
				this.converters = converters;
			} else {
				this.converters.putAll(converters);
			}
			return converters.size();
		} else {
			return 0;
		}
	}

}
