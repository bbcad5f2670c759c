/*
 * Sends log records and metric data points to OTLP endpoints over gRPC or HTTP, through an
 * OpenTelemetry SDK that is assembled once in the constructor from a fluent builder. The builder
 * collects endpoints, authentication, TLS files, timeout and batch settings. Its build() turns the
 * TLS files into key and trust managers, and the constructor then wires the exporters into
 * SyncMetricReader and SyncBatchLogRecordProcessor. sendMetrics converts a message's attributes
 * and routes each value either to a histogram or to a per-name queue that an asynchronous
 * instrument callback drains; it flushes the reader once the running data-point count reaches the
 * batch size. Logs are emitted one message at a time, and flushLogs hands over the batch carried
 * in the caller's Context.
 */
package com.lanvovel.output.opentelemetry;

import com.lanvovel.nf2sl.service.util.CertificateUtils;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.IOutputStatistics;
import com.lanvovel.output.SyslogUtils;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.context.Context;
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter;
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporterBuilder;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporterBuilder;
import io.opentelemetry.exporter.otlp.logs.OtlpGrpcLogRecordExporter;
import io.opentelemetry.exporter.otlp.logs.OtlpGrpcLogRecordExporterBuilder;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporterBuilder;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.OpenTelemetrySdkBuilder;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.resources.Resource;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OTelOutput implements Closeable {

    private static final Log log = LogFactory.getLog(OTelOutput.class);

    private final ILogService logService;
    private final OpenTelemetrySdk openTelemetry;
    private final Logger otelLogger;
    private final SyncMetricReader metricReader;
    private final SyncBatchLogRecordProcessor logRecProcessor;
    private final Meter otelMeter;
    /**
     * One queue per long metric name, created together with the asynchronous instrument whose
     * callback drains it at each collection. Counters, up-down counters and gauges share this map
     * and are keyed only by name, so the first type seen for a name decides which instrument is
     * registered.
     */
    private final Map<String, Observer<LongMetricData>> observerMap = new ConcurrentHashMap<>();
    /**
     * Same as observerMap but for double-valued metrics, with its own name space.
     */
    private final Map<String, Observer<DoubleMetricData>> observerDoubleMap = new ConcurrentHashMap<>();
    /**
     * Number of accumulated data points that triggers a metric flush in sendMetrics; also passed
     * to the reader and log processor and used to size the reader's cardinality limit.
     */
    private final int batchSize;
    /**
     * Running total of data points added by sendMetrics, compared against batchSize and handed to
     * metricReader.flush.
     */
    private final AtomicInteger dataPointsCounter = new AtomicInteger();
    /**
     * Incremented by record() whenever a queued point repeats an attribute set already reported in
     * the same collection; shared with SyncMetricReader and checked in sendMetrics.
     */
    private final AtomicInteger duplicateDataPoints = new AtomicInteger();
    private final String name;

    public OTelOutput(OTelOutputBuilder bld) {
        this.name = bld.name;
        this.logService = bld.logService;
        this.batchSize = bld.batchSize;

        Resource otelResource = Resource.create(Attributes.builder()
                .put("service.name", "nfo:java")
                .build());

        OpenTelemetrySdkBuilder builder = OpenTelemetrySdk.builder();
        String authHeaderValue = bld.buildAuthorizationHeader();
        // Half the configured timeout, using integer division, but never below 5 seconds:
        // timeoutSec 10 gives 5, 11 gives 5, and 30 gives 15.
        long connectionTimeout = Math.max(5, bld.timeoutSec / 2);
        // Twice the configured timeout, never below 10 seconds: the builder minimum of 1 gives 10,
        // and the default of 10 gives 20; this is handed to the reader and the processor, not to
        // the exporters.
        long exportTimeout = Math.max(10, bld.timeoutSec * 2);
        // The metric pipeline exists only when a metric URL is set; otherwise metricReader and
        // otelMeter stay null and isMetricsSupported returns false.
        boolean metricsSupported = StringUtils.isNotEmpty(bld.metricUrl);
        if (metricsSupported) {
            MetricExporter exporter;
            // The gRPC and HTTP branches apply the same options; the builder defaults grpc to
            // true.
            if (bld.grpc) {
                OtlpGrpcMetricExporterBuilder metricExpBld =
                        OtlpGrpcMetricExporter.builder()
                                .setConnectTimeout(connectionTimeout, TimeUnit.SECONDS)
                                .setTimeout(bld.timeoutSec, TimeUnit.SECONDS)
                                .setEndpoint(bld.metricUrl);
                if (authHeaderValue != null) {
                    metricExpBld.addHeader(bld.authHeader, authHeaderValue);
                }
                if (bld.compression != null) {
                    metricExpBld.setCompression(bld.compression);
                }
                // trustManager is non-null only when build() found key managers or a trust chain
                // file, so a custom SSL context is set only in those cases; buildSslContext is
                // invoked separately for each exporter.
                if (bld.trustManager != null) {
                    metricExpBld.setSslContext(bld.buildSslContext(), bld.trustManager);
                }
                exporter = metricExpBld.build();
            } else {
                OtlpHttpMetricExporterBuilder metricExpBld =
                        OtlpHttpMetricExporter.builder()
                                .setConnectTimeout(connectionTimeout, TimeUnit.SECONDS)
                                .setTimeout(bld.timeoutSec, TimeUnit.SECONDS)
                                .setEndpoint(bld.metricUrl);
                if (authHeaderValue != null) {
                    metricExpBld.addHeader(bld.authHeader, authHeaderValue);
                }
                if (bld.compression != null) {
                    metricExpBld.setCompression(bld.compression);
                }
                if (bld.trustManager != null) {
                    metricExpBld.setSslContext(bld.buildSslContext(), bld.trustManager);
                }
                exporter = metricExpBld.build();
            }
            this.metricReader = new SyncMetricReader(
                    bld.logService,
                    bld.outputStat,
                    exporter,
                    duplicateDataPoints,
                    batchSize,
                    exportTimeout);
            SdkMeterProvider meterProvider = SdkMeterProvider.builder()
                    .setResource(otelResource)
                    .registerMetricReader(metricReader, type -> Math.max(2_000, batchSize * 4))
                    .build();
            builder.setMeterProvider(meterProvider);
        } else {
            metricReader = null;
        }

        // The log pipeline is built the same way, only when a logs URL is set; otherwise
        // logRecProcessor and otelLogger stay null.
        boolean loggerSupported = StringUtils.isNotEmpty(bld.logsUrl);
        if (loggerSupported) {
            LogRecordExporter exporter;
            if (bld.grpc) {
                OtlpGrpcLogRecordExporterBuilder logExpBld =
                        OtlpGrpcLogRecordExporter.builder()
                                .setConnectTimeout(connectionTimeout, TimeUnit.SECONDS)
                                .setTimeout(bld.timeoutSec, TimeUnit.SECONDS)
                                .setEndpoint(bld.logsUrl);
                if (authHeaderValue != null) {
                    logExpBld.addHeader(bld.authHeader, authHeaderValue);
                }
                if (bld.compression != null) {
                    logExpBld.setCompression(bld.compression);
                }
                if (bld.trustManager != null) {
                    logExpBld.setSslContext(bld.buildSslContext(), bld.trustManager);
                }
                exporter = logExpBld.build();
            } else {
                OtlpHttpLogRecordExporterBuilder logExpBld =
                        OtlpHttpLogRecordExporter.builder()
                                .setConnectTimeout(connectionTimeout, TimeUnit.SECONDS)
                                .setTimeout(bld.timeoutSec, TimeUnit.SECONDS)
                                .setEndpoint(bld.logsUrl);
                if (authHeaderValue != null) {
                    logExpBld.addHeader(bld.authHeader, authHeaderValue);
                }
                if (bld.compression != null) {
                    logExpBld.setCompression(bld.compression);
                }
                if (bld.trustManager != null) {
                    logExpBld.setSslContext(bld.buildSslContext(), bld.trustManager);
                }
                exporter = logExpBld.build();
            }
            this.logRecProcessor = new SyncBatchLogRecordProcessor(
                    bld.logService,
                    bld.outputStat,
                    exporter,
                    batchSize,
                    exportTimeout);
            SdkLoggerProvider logProvider = SdkLoggerProvider.builder()
                    .setResource(otelResource)
                    .addLogRecordProcessor(logRecProcessor)
                    .build();
            builder.setLoggerProvider(logProvider);
        } else {
            this.logRecProcessor = null;
        }

        this.openTelemetry = builder.build();

        // Both are obtained under the builder's scope name, which falls back to its default when
        // set empty.
        this.otelMeter = metricsSupported ? openTelemetry.getMeter(bld.scopeName) : null;
        this.otelLogger = loggerSupported ? openTelemetry.getLogsBridge().get(bld.scopeName) : null;

        if (log.isDebugEnabled()) {
            log.debug(name + " output configured: grpc=" + bld.grpc +
                    " metricsUrl=" + bld.metricUrl +
                    " logsUrl=" + bld.logsUrl +
                    " compression=" + bld.compression +
                    " scope=" + bld.scopeName +
                    " authScheme=" + bld.authScheme +
                    " authHeader=" + bld.authHeader +
                    " batch=" + bld.batchSize +
                    " timeoutSec=" + bld.timeoutSec);
        }
    }

    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public void close() {
        // Closing the SDK shuts down the meter and logger providers that were registered, and with
        // them the reader, the processor and their exporters.
        openTelemetry.close();
        if (log.isInfoEnabled()) {
            log.info(name + " output closed. Observable long: " + observerMap.size() +
                    ". Observable double: " + observerDoubleMap.size());
        }
    }

    public boolean isLoggerSupported() {
        return otelLogger != null;
    }

    public boolean isMetricsSupported() {
        return otelMeter != null;
    }

    /**
     * Precondition: isLoggerSupported() must be true, because otelLogger is null otherwise. The
     * message's JSON timestamp, in milliseconds, becomes both event and observed time in
     * nanoseconds, so 1,500 ms becomes 1,500,000,000 ns. The Context is attached so the processor
     * can tell which batch the record belongs to.
     */
    public void sendLog(Context context, String msg) {
        long timestamp = TimeUnit.MILLISECONDS.toNanos(SyslogUtils.getJsonTimestamp(msg));
        otelLogger.logRecordBuilder()
                .setTimestamp(timestamp, TimeUnit.NANOSECONDS)
                .setObservedTimestamp(timestamp, TimeUnit.NANOSECONDS)
                .setContext(context)
                .setBody(msg)
                .emit();
    }

    /**
     * A null context does nothing; otherwise the batch stored under BatchLogContext.BATCH_KEY is
     * passed to the processor. This requires the log pipeline to exist.
     */
    public void flushLogs(Context context) {
        if (context != null) {
            logRecProcessor.flush(context.get(BatchLogContext.BATCH_KEY));
        }
    }

    /**
     * Precondition: isMetricsSupported() must be true, because otelMeter and metricReader are null
     * otherwise.
     */
    public void sendMetrics(OutputMessage msg) {
        AttributesBuilder attrBld = Attributes.builder();
        for (OTelAttribute attr : msg.getAttributes()) {
            // A numeric attribute with a value that parses as a long becomes a long attribute, so
            // "42" gives 42. A value such as "4.2" fails the parse, is logged at debug and falls
            // through to a string attribute, as does an empty value.
            if (attr.isNumber() && StringUtils.isNotEmpty(attr.getValue())) {
                try {
                    attrBld.put(AttributeKey.longKey(attr.getKey()), Long.parseLong(attr.getValue()));
                    continue;
                } catch (NumberFormatException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(name + ". " + attr.getKey() + " is not a number: " + attr.getValue());
                    }
                }
            }
            attrBld.put(AttributeKey.stringKey(attr.getKey()), attr.getValue());
        }
        Attributes attributes = attrBld.build();

        for (Int64Metric m : msg.getMetrics()) {
            switch (m.getType()) {
                case COUNTER:
                    onLongCounter(m, attributes);
                    break;
                case UP_DOWN_COUNTER:
                    onLongUpDownCounter(m, attributes);
                    break;
                // Histograms are recorded synchronously at once, instead of being queued for a
                // collection callback.
                case HISTOGRAM:
                    otelMeter.histogramBuilder(m.getKey())
                            .ofLongs()
                            .build()
                            .record(m.getValue(), attributes);
                    break;
                // Any type other than counter, up-down counter or histogram is reported as a
                // gauge.
                default:
                    onLongGauge(m, attributes);
            }
        }

        for (DoubleMetric m : msg.getDoubleMetrics()) {
            switch (m.getType()) {
                case COUNTER:
                    onDoubleCounter(m, attributes);
                    break;
                case UP_DOWN_COUNTER:
                    onDoubleUpDownCounter(m, attributes);
                    break;
                case HISTOGRAM:
                    otelMeter.histogramBuilder(m.getKey())
                            .build()
                            .record(m.getValue(), attributes);
                    break;
                default:
                    onDoubleGauge(m, attributes);
            }
        }

        // Both lists count toward the batch. With a batch of 512, a total of 500 and a message of
        // 20 points, the total reaches 520, which is at least 512, so the reader is flushed.
        if (dataPointsCounter.addAndGet(msg.getMetrics().size() + msg.getDoubleMetrics().size()) >= batchSize) {
            metricReader.flush(dataPointsCounter);
            int duplicate = duplicateDataPoints.get();
            // Once 100,000 duplicates have piled up, compareAndSet lets only one thread reset the
            // count and warn. It then clears every pending queue, dropping points that have not
            // yet been reported.
            if (duplicate >= 100_000) {
                if (duplicateDataPoints.compareAndSet(duplicate, 0)) {
                    logService.warn(name + " too many data points with the same attributes: " + duplicate);
                    observerMap.forEach((k, v) -> v.queue.clear());
                    observerDoubleMap.forEach((k, v) -> v.queue.clear());
                }
            }
        }
    }

    /**
     * Forces the reader to collect and export now; this requires the metric pipeline to exist.
     */
    public void flushMetrics() {
        metricReader.forceFlush();
    }

    /**
     * computeIfAbsent registers the asynchronous instrument only once per name, and its callback
     * captures this observer's queue; every later call just enqueues the point for the next
     * collection.
     */
    private void onLongCounter(Int64Metric m, Attributes attributes) {
        Observer<LongMetricData> obs = observerMap.computeIfAbsent(m.getKey(), (k) -> {
            Observer<LongMetricData> o = new Observer<>();
            otelMeter.counterBuilder(k)
                    .buildWithCallback((mng) -> record(mng, o));
            return o;
        });
        obs.add(new LongMetricData(m.getValue(), attributes));
    }

    private void onDoubleCounter(DoubleMetric m, Attributes attributes) {
        Observer<DoubleMetricData> obs = observerDoubleMap.computeIfAbsent(m.getKey(), (k) -> {
            Observer<DoubleMetricData> o = new Observer<>();
            otelMeter.counterBuilder(k)
                    .ofDoubles()
                    .buildWithCallback((mng) -> record(mng, o));
            return o;
        });
        obs.add(new DoubleMetricData(m.getValue(), attributes));
    }

    private void onLongUpDownCounter(Int64Metric m, Attributes attributes) {
        Observer<LongMetricData> obs = observerMap.computeIfAbsent(m.getKey(), (k) -> {
            Observer<LongMetricData> o = new Observer<>();
            otelMeter.upDownCounterBuilder(k)
                    .buildWithCallback((mng) -> record(mng, o));
            return o;
        });
        obs.add(new LongMetricData(m.getValue(), attributes));
    }

    private void onDoubleUpDownCounter(DoubleMetric m, Attributes attributes) {
        Observer<DoubleMetricData> obs = observerDoubleMap.computeIfAbsent(m.getKey(), (k) -> {
            Observer<DoubleMetricData> o = new Observer<>();
            otelMeter.upDownCounterBuilder(k)
                    .ofDoubles()
                    .buildWithCallback((mng) -> record(mng, o));
            return o;
        });
        obs.add(new DoubleMetricData(m.getValue(), attributes));
    }

    private void onLongGauge(Int64Metric m, Attributes attributes) {
        Observer<LongMetricData> obs = observerMap.computeIfAbsent(m.getKey(), (k) -> {
            Observer<LongMetricData> o = new Observer<>();
            otelMeter.gaugeBuilder(k)
                    .ofLongs()
                    .buildWithCallback((mng) -> record(mng, o));
            return o;
        });
        obs.add(new LongMetricData(m.getValue(), attributes));
    }

    private void onDoubleGauge(DoubleMetric m, Attributes attributes) {
        Observer<DoubleMetricData> obs = observerDoubleMap.computeIfAbsent(m.getKey(), (k) -> {
            Observer<DoubleMetricData> o = new Observer<>();
            otelMeter.gaugeBuilder(k)
                    .buildWithCallback((mng) -> record(mng, o));
            return o;
        });
        obs.add(new DoubleMetricData(m.getValue(), attributes));
    }

    /**
     * Reports at most one point per distinct attribute set in each collection. The first match is
     * recorded and removed; any later point with the same attributes stays queued for the next
     * collection and counts as a duplicate. For example, the queue [a=1:5, a=1:7, a=2:3] records 5
     * and 3, leaves 7, and adds 1 to duplicateDataPoints.
     */
    private void record(ObservableLongMeasurement mng, Observer<LongMetricData> obs) {
        Set<Attributes> attrs = new HashSet<>();
        obs.queue.removeIf(d -> {
            if (attrs.add(d.attributes)) {
                mng.record(d.value, d.attributes);
                return true;
            } else {
                duplicateDataPoints.getAndIncrement();
                return false;
            }
        });
    }

    /**
     * Double counterpart of the long record(), with the same first-wins rule per attribute set and
     * the same duplicate count.
     */
    private void record(ObservableDoubleMeasurement mng, Observer<DoubleMetricData> obs) {
        Set<Attributes> attrs = new HashSet<>();
        obs.queue.removeIf(d -> {
            if (attrs.add(d.attributes)) {
                mng.record(d.value, d.attributes);
                return true;
            } else {
                duplicateDataPoints.getAndIncrement();
                return false;
            }
        });
    }

    public static OTelOutputBuilder builder(ILogService logService) {
        return new OTelOutputBuilder(logService);
    }

    // ----------
    // Help classes
    private static class Observer<E> {
        /**
         * A concurrent queue, so sendMetrics threads can add while the collection callback removes
         * in removeIf.
         */
        private final Queue<E> queue = new ConcurrentLinkedQueue<>();

        public void add(E e) {
            queue.add(e);
        }
    }

    /**
     * One pending point; its Attributes serve as the key that record() uses, through a HashSet, to
     * detect repeated attribute sets.
     */
    private static class LongMetricData {
        private final long value;
        private final Attributes attributes;

        public LongMetricData(long value, Attributes attributes) {
            this.value = value;
            this.attributes = attributes;
        }
    }

    private static class DoubleMetricData {
        private final double value;
        private final Attributes attributes;

        public DoubleMetricData(double value, Attributes attributes) {
            this.value = value;
            this.attributes = attributes;
        }
    }

    /**
     * Defaults are gRPC, a 10-second timeout, a batch of 512, no authentication, and the default
     * scope name; TLS managers are filled in only by build().
     */
    public static class OTelOutputBuilder {
        private final ILogService logService;
        private String name;
        private boolean grpc = true;
        private String compression;
        private String scopeName = "nfo";
        private String metricUrl;
        private String logsUrl;
        private AuthScheme authScheme = AuthScheme.NONE;
        private String authHeader;
        private String userName;
        private char[] password;
        private long timeoutSec = 10;
        private int batchSize = 512;
        private String tlsTrustCertChainFile;
        private String tlsCertChainFile;
        private String tlsKeyFile;
        private char[] tlsKeyPwd;
        private X509TrustManager trustManager;
        private KeyManager[] keyManagers;
        private IOutputStatistics outputStat;

        public OTelOutputBuilder(ILogService logService) {
            this.logService = logService;
        }

        public OTelOutputBuilder name(String name) {
            this.name = name;
            return this;
        }

        public OTelOutputBuilder grpc(boolean grpc) {
            this.grpc = grpc;
            return this;
        }

        public OTelOutputBuilder compression(String compression) {
            this.compression = compression;
            return this;
        }

        public OTelOutputBuilder scopeName(String scopeName) {
            this.scopeName = StringUtils.defaultIfEmpty(scopeName, "nfo");
            return this;
        }

        public OTelOutputBuilder metricUrl(String metricUrl) {
            this.metricUrl = metricUrl;
            return this;
        }

        public OTelOutputBuilder logsUrl(String logsUrl) {
            this.logsUrl = logsUrl;
            return this;
        }

        public OTelOutputBuilder authScheme(AuthScheme authScheme) {
            this.authScheme = authScheme;
            return this;
        }

        public OTelOutputBuilder authHeader(String authHeader) {
            this.authHeader = authHeader;
            return this;
        }

        public OTelOutputBuilder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public OTelOutputBuilder password(char[] password) {
            // An empty password is stored as null, so every auth scheme that needs a password or
            // token rejects it in buildAuthorizationHeader.
            this.password = password != null && password.length > 0 ? password : null;
            return this;
        }

        public OTelOutputBuilder timeoutSec(long timeoutSec) {
            // The timeout is clamped to at least 1 second, so the derived timeouts in the
            // constructor start from a positive value.
            this.timeoutSec = Math.max(timeoutSec, 1);
            return this;
        }

        public OTelOutputBuilder batchSize(int batchSize) {
            // The batch size is clamped to at least 1, so sendMetrics always has a reachable flush
            // threshold.
            this.batchSize = Math.max(batchSize, 1);
            return this;
        }

        public OTelOutputBuilder tlsTrustCertChainFile(String tlsTrustCertChainFile) {
            this.tlsTrustCertChainFile = tlsTrustCertChainFile;
            return this;
        }

        public OTelOutputBuilder tlsCertChainFile(String tlsCertChainFile) {
            this.tlsCertChainFile = tlsCertChainFile;
            return this;
        }

        public OTelOutputBuilder tlsKeyFile(String tlsKeyFile) {
            this.tlsKeyFile = tlsKeyFile;
            return this;
        }

        public OTelOutputBuilder tlsKeyPwd(char[] tlsKeyPwd) {
            this.tlsKeyPwd = tlsKeyPwd;
            return this;
        }

        public OTelOutputBuilder outputStat(IOutputStatistics outputStat) {
            this.outputStat = outputStat;
            return this;
        }

        public OTelOutput build() {
            // Key managers come from the certificate chain and key files. A trust manager is built
            // when key managers exist or a trust chain file is given; otherwise it is null, and
            // the exporters keep their default TLS settings.
            this.keyManagers = CertificateUtils.buildKeyManagers(tlsCertChainFile, tlsKeyFile, tlsKeyPwd);
            if (keyManagers != null || StringUtils.isNotEmpty(tlsTrustCertChainFile)) {
                this.trustManager = CertificateUtils.buildTrustManager(tlsTrustCertChainFile);
            } else {
                this.trustManager = null;
            }
            return new OTelOutput(this);
        }

        /**
         * Requires trustManager to be non-null, because it is read unconditionally. At debug level
         * it lists every accepted issuer before the context is created.
         */
        public SSLContext buildSslContext() {
            if (log.isDebugEnabled()) {
                StringBuilder buf = new StringBuilder();
                for (X509Certificate cert : this.trustManager.getAcceptedIssuers()) {
                    buf.append('\n');
                    CertificateUtils.formatCert(buf, cert);
                }
                log.debug(this.name + ". Building SSLContext " + (keyManagers != null ? "with" : "without") +
                        " KeyManager and trusted certs: " + buf);
            }
            return CertificateUtils.buildSslContext(keyManagers, new X509TrustManager[] { trustManager });
        }

        /**
         * Called once, from the OTelOutput constructor. The Basic and Bearer cases overwrite
         * authHeader with "Authorization", so a header name set on the builder is ignored for
         * them.
         */
        private String buildAuthorizationHeader() {
            // authScheme is NONE unless set. A scheme not listed here yields null, and then no auth
            // header is added.
            switch (authScheme) {
                // Basic requires both a user name and a password. The value is "Basic " followed
                // by the Base64 of the UTF-8 bytes of userName, a colon and the password.
                case BASIC:
                    if (StringUtils.isEmpty(userName)) {
                        throw new IllegalArgumentException(
                                this.name + ": username is required when Basic authentication scheme is specified");
                    }
                    if (password == null) {
                        throw new IllegalArgumentException(
                                this.name + ": password is required when Basic authentication scheme is specified");
                    }
                    authHeader = "Authorization";
                    return "Basic " + Base64.getEncoder().encodeToString(
                            (userName + ':' + String.valueOf(password)).getBytes(StandardCharsets.UTF_8));
                // For Bearer, the password field holds the token, and it is sent after the "Bearer
                // " prefix.
                case BEARER:
                    if (password == null) {
                        throw new IllegalArgumentException(
                                this.name + ": token is required when Bearer authentication scheme is specified");
                    }
                    authHeader = "Authorization";
                    return "Bearer " + String.valueOf(password);
                // For the custom scheme, the caller's header name is kept when given, and the
                // token is sent verbatim with no prefix.
                case CUSTOM:
                    if (password == null) {
                        throw new IllegalArgumentException(
                                this.name + ": token is required when custom authentication scheme is specified");
                    }
                    if (StringUtils.isEmpty(authHeader)) {
                        authHeader = "Authorization";
                    }
                    return String.valueOf(password);
            }
            return null;
        }
    }
}
