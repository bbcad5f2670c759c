/*
 * Drains raw syslog records from a ByteArrayQueue and forwards them as SignalFx datapoints.
 * report() polls records, parse() decodes each one and picks a converter by its nfc id to fill an
 * OutputMessage, and SignalFxOutput.send places the result in a session that is closed after each
 * batch. Builder checks the settings and supplies fallbacks, so every field that parse and report
 * use is set once built. The converter map is never modified after build.
 */
package com.lanvovel.output.sf;

import com.lanvovel.output.AbstractSyslogConsumer;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.KeyValueTokenizer;
import com.lanvovel.output.SyslogUtils;
import com.lanvovel.output.opentelemetry.DefaultMessageConverter;
import com.lanvovel.output.opentelemetry.FieldType;
import com.lanvovel.output.opentelemetry.IMessageConverter;
import com.lanvovel.output.opentelemetry.OutputMessage;
import com.signalfx.metrics.flush.AggregateMetricSender.Session;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyslogToSignalFxConsumer extends AbstractSyslogConsumer {
	
	private static final Log log = LogFactory.getLog(SyslogToSignalFxConsumer.class);
	
	private final SignalFxOutput output;
	private final IMessageConverter dfltCvt;
	private final Map<String, IMessageConverter> converters;
	
	private final int maxReportSize;
	
	private SyslogToSignalFxConsumer(Builder bld) {
		super(bld.msgQueue, bld.threadCnt, bld.reportIntervalMillis, false);
		
		output = bld.output;
		dfltCvt = bld.dfltCvt;
		converters = bld.converters;
		maxReportSize = bld.maxReportSize;
	}
	
	@Override
	public synchronized void start() {
		super.start();
		
		log.info(name + " scheduled threads=" + threadCnt +
				" report_interval=" + reportIntervalMillis +
				" max_msg_size=" + maxReportSize +
				" dfltCvt=" + dfltCvt +
				" cvts=" + converters);
	}
	
	private OutputMessage parse(byte[] raw) {
		// Records are decoded as UTF-8. Any failure from here on, including a converter error,
		// makes parse return null, which report counts as a drop; an nfc id with no entry of its
		// own uses dfltCvt.
		final String s = new String(raw, StandardCharsets.UTF_8);
		
		try {
			final String nfcId = SyslogUtils.getNfcId(s);
			
			final IMessageConverter cvt = converters.getOrDefault(nfcId, dfltCvt);
			
			final KeyValueTokenizer kvToken = new KeyValueTokenizer(s);
			
			final OutputMessage m = cvt.newOutputMessage();
			
			String key;
			while((key = kvToken.nextKey()) != null) {
				final String val = kvToken.nextValue();
				
				// Empty keys, empty values and keys without a value are skipped before the
				// converter sees them.
				if (!key.isEmpty() && val != null && !val.isEmpty()) {
					cvt.onField(m, key, val);
				}
			}
			
			// A message needs at least one attribute and at least one metric of either kind, so a
			// record that only carries dimension fields yields null and is counted as dropped.
			if (m.getAttributes().isEmpty() || (m.getMetrics().isEmpty() && m.getDoubleMetrics().isEmpty())) {
				return null;
			}
			
			if (log.isTraceEnabled()) {
				log.trace(m);
			}
			return m;
		} catch (Throwable e) {
			if (log.isDebugEnabled()) {
				log.debug(name + " syslog processing failed: " + e +
						(log.isTraceEnabled() ? "\n" + s : ""));
			}
			return null;
		}
	}
	
	@Override
	protected void report() {
		// Each pass of this outer loop opens one session and sends one batch. It repeats while the
		// consumer is active and the queue still holds records.
		while (active && msgQueue.size() > 0) {
			try {
				final Session session = output.startSession();
				try {
					byte[] raw;
					OutputMessage m;
					
					int size = 0;
					int cnt = 0;
					
					// The size cap is checked before each poll, so a batch can exceed it by one
					// message: with maxReportSize 1000 and messages of 300 bytes, the batch stops
					// after the fourth message, at 1200.
					while(active && size < maxReportSize &&
							((raw = msgQueue.poll()) != null)) {
						
						if ((m = parse(raw)) != null) {
							size += output.send(session, m);
							
							msgQueue.incrementOut();
							msgQueue.addDataPoints(m.getMetrics().size() + m.getDoubleMetrics().size());
							
							cnt++;
						} else {
							msgQueue.incrementDrops();
						}
					}
					
					if (log.isDebugEnabled() && cnt > 0) {
						log.debug("out=" + cnt + " size=" + size);
					}
				} catch (Throwable t) {
					// A send failure ends only this batch: the session is still closed, and the
					// outer loop goes on with what remains in the queue.
					log.warn(name + " metrics send failed", t);
				} finally {
					output.closeSession(session);
				}
			} catch(Throwable t) {
				// If a session cannot be opened, the loop stops and the remaining records stay in
				// the queue.
				log.warn(name + " session creation failed", t);
				break;
			}
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		private ByteArrayQueue msgQueue;
		private SignalFxOutput output;
		private IMessageConverter dfltCvt;
		private Map<String, IMessageConverter> converters;
		/**
		 * Unset values use a single thread and the inherited REPORT_INTERVAL_MILLIS and
		 * MAX_REPORT_SIZE.
		 */
		private int threadCnt = 1;
		private long reportIntervalMillis = REPORT_INTERVAL_MILLIS;
		private int maxReportSize = MAX_REPORT_SIZE;
		
		public Builder setMsgQueue(ByteArrayQueue msgQueue) {
			this.msgQueue = msgQueue;
			return this;
		}
		
		public Builder setOutput(SignalFxOutput output) {
			this.output = output;
			return this;
		}
		
		public Builder setDfltCvt(IMessageConverter dfltCvt) {
			this.dfltCvt = dfltCvt;
			return this;
		}
		
		public Builder setConverters(Map<String, IMessageConverter> converters) {
			this.converters = converters;
			return this;
		}
		
		public Builder setThreadCnt(int threadCnt) {
			this.threadCnt = threadCnt;
			return this;
		}
		
		public Builder setReportIntervalMillis(long reportIntervalMillis) {
			this.reportIntervalMillis = reportIntervalMillis;
			return this;
		}
		
		public Builder setMaxReportSize(int maxReportSize) {
			this.maxReportSize = maxReportSize;
			return this;
		}
		
		/**
		 * Only output is mandatory and everything else gets a fallback. Thread counts above 1024
		 * are rejected, while zero or negative counts, intervals and sizes are replaced by their
		 * defaults.
		 */
		public SyslogToSignalFxConsumer build() {
			if (output == null) {
				throw new IllegalArgumentException("SignalFX output not configured");
			}
			
			if (msgQueue == null) {
				msgQueue = new ByteArrayQueue();
			}

			if (dfltCvt == null) {
				log.warn("Default converter not configured");
				
				dfltCvt = buildDfltCvt();
			}

			if (converters == null) {
				log.warn("Converters not configured");
				converters = Collections.singletonMap("20103", buildSnmpCvt());
			} else {
				// computeIfAbsent writes the "20103" entry into the caller's own map, so the
				// configurator's table gains it too. A converter already given for that id is
				// kept, and the copy then makes the result unmodifiable.
				converters.computeIfAbsent("20103", k -> buildSnmpCvt());
				converters = Map.copyOf(converters);
			}
			
			if (threadCnt > 1024) {
				throw new IllegalArgumentException("Invalid output threads count: " + threadCnt);
			}
			if (threadCnt <= 0) {
				threadCnt = 1;
			}
			if (reportIntervalMillis <= 0) {
				reportIntervalMillis = REPORT_INTERVAL_MILLIS;
			}
			if (maxReportSize <= 0) {
				maxReportSize = MAX_REPORT_SIZE;
			}
			
			return new SyslogToSignalFxConsumer(this);
		}
		
		/**
		 * Fallback default converter, built only when none is supplied: keys such as src_ip and
		 * dest_port are typed DIMENSION, byte, packet and flow counts COUNTER, percent_of_total
		 * GAUGE and t_int NONE.
		 */
		static IMessageConverter buildDfltCvt() {
			return new DefaultMessageConverter(Map.ofEntries(
					Map.entry("nfc_id", FieldType.DIMENSION),
					Map.entry("exp_ip", FieldType.DIMENSION),

					Map.entry("protocol", FieldType.DIMENSION),
					Map.entry("src_ip", FieldType.DIMENSION),
					Map.entry("dest_ip", FieldType.DIMENSION),
					Map.entry("src_port", FieldType.DIMENSION),
					Map.entry("dest_port", FieldType.DIMENSION),
					Map.entry("input_snmp", FieldType.DIMENSION),
					Map.entry("output_snmp", FieldType.DIMENSION),
					Map.entry("src_asn", FieldType.DIMENSION),
					Map.entry("dest_asn", FieldType.DIMENSION),

					Map.entry("bytes_in", FieldType.COUNTER),
					Map.entry("bytes_out", FieldType.COUNTER),
					Map.entry("packets_in", FieldType.COUNTER),
					Map.entry("packets_out", FieldType.COUNTER),
					Map.entry("flow_count", FieldType.COUNTER),
					
					Map.entry("percent_of_total", FieldType.GAUGE),
					
					Map.entry("t_int", FieldType.NONE)
			), FieldType.GAUGE);
		}
		
		/**
		 * Converter for id "20103" when none is configured. Unlike buildDfltCvt, it types exp_ip
		 * NONE and mgmt_ip DIMENSION, and its interface counters are CUM_COUNTER.
		 */
		private static IMessageConverter buildSnmpCvt() {
			return new DefaultMessageConverter(Map.ofEntries(
					Map.entry("nfc_id", FieldType.DIMENSION),
					Map.entry("exp_ip", FieldType.NONE),
					Map.entry("mgmt_ip", FieldType.DIMENSION),
					
					Map.entry("oid_set", FieldType.DIMENSION),
					Map.entry("device_group", FieldType.DIMENSION),
					Map.entry("row_num", FieldType.DIMENSION),
					Map.entry("ifIndex", FieldType.DIMENSION),
					Map.entry("ifInDiscards", FieldType.CUM_COUNTER),
					Map.entry("ifInErrors", FieldType.CUM_COUNTER),
					Map.entry("ifInOctets", FieldType.CUM_COUNTER),
					Map.entry("ifOutDiscards", FieldType.CUM_COUNTER),
					Map.entry("ifOutErrors", FieldType.CUM_COUNTER),
					Map.entry("ifOutOctets", FieldType.CUM_COUNTER),
					
					Map.entry("t_int", FieldType.NONE)
			), FieldType.GAUGE);
		}
	}
}
