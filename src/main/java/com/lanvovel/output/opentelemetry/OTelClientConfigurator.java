/*
 * Holds the settings of an OpenTelemetry output and builds a queue, output and consumer from them.
 * Each setter stores a value and sets hasChanges only when the value really differs. startConsumer
 * returns the current consumer when noChanges() reports nothing to do. Otherwise it stops the old
 * consumer and wires a new one. Converters are read from the bundled opentelemetry.conf or from a
 * caller's reader into one map keyed by name. Its "default" entry becomes the fallback converter.
 * The metrics flag picks the endpoint the single url is sent to, and how getStat reports
 * statistics.
 */
package com.lanvovel.output.opentelemetry;

import com.lanvovel.output.AbstractClientConfigurator;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.ISyslogConsumer;
import com.lanvovel.output.OutputStat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class OTelClientConfigurator extends AbstractClientConfigurator {

    private Map<String, IMessageConverter> converters;
    private boolean grpc = true;
    private boolean compression = false;
    /**
     * volatile makes a change visible to getStat on any thread. true routes url to the metrics
     * endpoint and false to the logs endpoint.
     */
    private volatile boolean metrics = true;
    private String scopeName = "nfo";
    private String url;
    private AuthScheme authScheme = AuthScheme.NONE;
    private String authHeader;
    private String userName;
    /**
     * Kept as a char array. A null or empty string is stored as null.
     */
    private char[] password;
    private long timeoutSec = 20;
    private int batchSize = 512;
    private String tlsTrustCertChainFile;
    private String tlsCertChainFile;
    private String tlsKeyFile;
    private char[] tlsKeyPwd;

    public OTelClientConfigurator(ILogService logService) {
        super(logService);
    }

    @Override
    public ISyslogConsumer startConsumer() {
        if(noChanges()) {
            if(log.isDebugEnabled()) {
                log.debug(name + " output no changes");
            }
            return consumer;
        }
        // The old consumer is stopped before its replacement is built, so the two never run side
        // by side.
        stopConsumer();
        try {
            // The same queue is given to the output as its outputStat and to the consumer as its
            // msgQueue, so both work on one set of messages and counters.
            ByteArrayQueue msgQueue = configureMessagesQueue();
            // "default" is read, not removed, so a later rebuild keeps the default converter.
            IMessageConverter dfltCvt = converters != null ? converters.get("default") : null;
            // configure output
            OTelOutput.OTelOutputBuilder bld = OTelOutput.builder(logService).name(name).grpc(grpc)
                    .compression(compression ? "gzip" : null)
                    .timeoutSec(timeoutSec)
                    .batchSize(batchSize)
                    .scopeName(scopeName)
                    .authScheme(authScheme)
                    .authHeader(authHeader)
                    .userName(userName)
                    .password(password)
                    .tlsTrustCertChainFile(tlsTrustCertChainFile)
                    .tlsCertChainFile(tlsCertChainFile)
                    .tlsKeyFile(tlsKeyFile)
                    .tlsKeyPwd(tlsKeyPwd)
                    .outputStat(msgQueue);
            // Only one of the two URL setters is called, so the other endpoint stays unset on the
            // builder.
            if(metrics) {
                bld.metricUrl(url);
            }
            else {
                bld.logsUrl(url);
            }
            // configure consumer
            consumer = JsonToOTelConsumer.builder().output(bld.build()).msgQueue(msgQueue).dfltConverter(dfltCvt)
                                         .converters(converters).threadCount(outThreads).reportIntervalMillis(outIntMillis).build();
            testAndStartConsumer();
            return consumer;
        }
        catch(Throwable t) {
            // Any failure during building or testing calls close() and then rethrows the original
            // error unchanged.
            close();
            throw t;
        }
    }

    @Override
    public OutputStat getStat() {
        // The field is read once into a local, so the null check and the call see the same queue.
        ByteArrayQueue q = msgQueue;
        return q != null ? q.getStatistics(metrics) : null;
    }

    public void setGrpc(boolean grpc) {
        if(grpc != this.grpc) {
            hasChanges = true;
            this.grpc = grpc;
        }
    }

    public void setCompression(boolean compression) {
        if(compression != this.compression) {
            hasChanges = true;
            this.compression = compression;
        }
    }

    public void setMetrics(boolean metrics) {
        if(metrics != this.metrics) {
            hasChanges = true;
            this.metrics = metrics;
        }
    }

    public void setScopeName(String scopeName) {
        if(!Strings.CS.equals(scopeName, this.scopeName)) {
            hasChanges = true;
            this.scopeName = scopeName;
        }
    }

    public void setUrl(String url) {
        if(!Strings.CS.equals(url, this.url)) {
            hasChanges = true;
            this.url = url;
        }
    }

    /**
     * The int is an AuthScheme ordinal. It is compared before indexing, so passing the current
     * ordinal changes nothing. An out-of-range value throws ArrayIndexOutOfBoundsException before
     * any field is written.
     */
    public void setAuthScheme(int authScheme) {
        if(authScheme != this.authScheme.ordinal()) {
            hasChanges = true;
            this.authScheme = AuthScheme.values()[authScheme];
        }
    }

    public void setAuthHeader(String authHeader) {
        if(!Strings.CS.equals(authHeader, this.authHeader)) {
            hasChanges = true;
            this.authHeader = authHeader;
        }
    }

    public void setPassword(String password) {
        // Null and "" both map to null, and Arrays.equals treats two nulls as equal. Going from ""
        // to null therefore flags no change.
        char[] pwd = StringUtils.isNotEmpty(password) ? password.toCharArray() : null;
        if(!Arrays.equals(pwd, this.password)) {
            hasChanges = true;
            this.password = pwd;
        }
    }

    public void setUserName(String userName) {
        if(!Strings.CS.equals(userName, this.userName)) {
            hasChanges = true;
            this.userName = userName;
        }
    }

    public void setBatchSize(int batchSize) {
        if(batchSize != this.batchSize) {
            hasChanges = true;
            this.batchSize = batchSize;
        }
    }

    public void setTimeoutSec(long timeoutSec) {
        if(timeoutSec != this.timeoutSec) {
            hasChanges = true;
            this.timeoutSec = timeoutSec;
        }
    }

    public void setTlsTrustCertChainFile(String tlsTrustCertChainFile) {
        if(!Strings.CS.equals(tlsTrustCertChainFile, this.tlsTrustCertChainFile)) {
            this.tlsTrustCertChainFile = tlsTrustCertChainFile;
            hasChanges = true;
        }
    }

    public void setTlsCertChainFile(String tlsCertChainFile) {
        if(!Strings.CS.equals(tlsCertChainFile, this.tlsCertChainFile)) {
            this.tlsCertChainFile = tlsCertChainFile;
            hasChanges = true;
        }
    }

    public void setTlsKeyFile(String tlsKeyFile) {
        if(!Strings.CS.equals(tlsKeyFile, this.tlsKeyFile)) {
            this.tlsKeyFile = tlsKeyFile;
            hasChanges = true;
        }
    }

    public void setTlsKeyPwd(String tlsKeyPwd) {
        char[] pwd = StringUtils.isNotEmpty(tlsKeyPwd) ? tlsKeyPwd.toCharArray() : null;
        if(!Arrays.equals(pwd, this.tlsKeyPwd)) {
            this.tlsKeyPwd = pwd;
            hasChanges = true;
        }
    }

    Map<String, IMessageConverter> getConverters() {
        return converters;
    }

    /**
     * Drops all converters, then loads the bundled resource through addCustomConverters. Returns
     * how many were read. A missing resource or any read error is logged and returns 0, leaving
     * converters null.
     */
    public int configureDefaultConverters() {
        converters = null;
        InputStream input = getClass().getResourceAsStream("/opentelemetry.conf");
        if(input == null) {
            log.warn("Default opentelemetry.conf not found");
            return 0;
        }
        try(Reader reader = new InputStreamReader(input)) {
            return addCustomConverters(reader);
        }
        catch(Exception e) {
            log.warn("Default opentelemetry.conf read failed", e);
            return 0;
        }
    }

    /**
     * Replaces the converters, while addCustomConverters merges into them.
     */
    public int setCustomConverters(Reader reader) throws IOException {
        converters = null;
        return addCustomConverters(reader);
    }

    public int addCustomConverters(Reader reader) throws IOException {
        return addConverters(ConfigurableMessageConverter.readConverters(reader));
    }

    /**
     * The first map is adopted as-is. Later maps are merged with putAll, so a repeated name takes
     * the newer converter. The return value counts the incoming map, not the total. For example,
     * holding {a,b} and adding {b,c} returns 2 and leaves three entries.
     */
    private int addConverters(Map<String, IMessageConverter> converters) {
        if(converters == null) {
            return 0;
        }
        if(this.converters == null) {
            this.converters = converters;
        }
        else {
            this.converters.putAll(converters);
        }
        return converters.size();
    }

}
