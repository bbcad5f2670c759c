/*
 * Drains queued UTF-8 JSON messages and forwards each to an OTelOutput as metrics, a log record or
 * both, depending on what the output supports. For metrics, the message's nfc id picks a converter
 * from the per-id map, falling back to the default converter, and that converter turns the flat
 * JSON object into an OutputMessage. report() runs the drain loop, counts outputs and drops on the
 * queue and flushes once per pass. The Builder fills in defaults, including a built-in converter
 * for the netflow fields listed in its comment.
 */
package com.lanvovel.output.opentelemetry;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.lanvovel.output.AbstractSyslogConsumer;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.SyslogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonToOTelConsumer extends AbstractSyslogConsumer {

    private static final Log log = LogFactory.getLog(JsonToOTelConsumer.class);

    private final OTelOutput output;
    /**
     * Used for any message whose nfc id has no entry in converters.
     */
    private final IMessageConverter dfltCvt;
    private final Map<String, IMessageConverter> converters;

    private JsonToOTelConsumer(final Builder bld) {
        super(bld.msgQueue, bld.threadCnt, bld.reportIntervalMillis, true);
        this.output = bld.output;
        this.dfltCvt = bld.dfltCvt;
        this.converters = bld.converters;
    }

    @Override
    protected void report() {
        final BatchLogContext context;
        boolean sent = false;
        if (output.isLoggerSupported()) {
            // One batch context per pass is handed to every sendLog call and then to flushLogs; it
            // stays null when logs are not supported.
            context = new BatchLogContext(output.getBatchSize());
        } else {
            context = null;
        }
        try {
            byte[] raw;
            // Stops as soon as active turns false, leaving remaining messages queued.
            while (active && (raw = msgQueue.poll()) != null) {
                try {
                    final String s = new String(raw, StandardCharsets.UTF_8);
                    if (output.isMetricsSupported()) {
                        // A null parse result counts as a drop; only metric sends count as out, so
                        // a log-only output never raises the out counter.
                        final OutputMessage m = parse(s);
                        if (m != null) {
                            output.sendMetrics(m);
                            msgQueue.incrementOut();
                            sent = true;
                        } else {
                            msgQueue.incrementDrops();
                        }
                    }
                    if (output.isLoggerSupported()) {
                        output.sendLog(context, s);
                        sent = true;
                    }
                } catch (MalformedJsonException e) {
                    msgQueue.incrementDrops();
                    log.warn(name + " json parse failed: " + e.getMessage());
                } catch (Throwable t) {
                    msgQueue.incrementDrops();
                    log.warn(name + " send failed", t);
                }
            }
        } finally {
            // Runs even if the loop ends by an exception, but skips flushing when nothing was sent
            // in this pass.
            if (sent) {
                if (output.isMetricsSupported()) {
                    output.flushMetrics();
                }
                if (output.isLoggerSupported()) {
                    output.flushLogs(context);
                }
            }
        }
    }

    private OutputMessage parse(final String json) throws IOException {
        // The nfc id read from the raw JSON picks the converter whose stanza id equals it.
        final String nfcId = SyslogUtils.getJsonNfcId(json);
        final IMessageConverter cvt = converters.getOrDefault(nfcId, dfltCvt);

        final OutputMessage m = cvt.newOutputMessage();
        try (final JsonReader reader = new JsonReader(new CharSequenceReader(json))) {
            // An input with no JSON value returns null before any field is read.
            if (!reader.hasNext()) {
                return null;
            }
            for (reader.beginObject(); reader.hasNext(); ) {
                final String key = reader.nextName();
                // Numbers are read with nextString, so the converter receives them as text; empty
                // strings are skipped, and nulls, arrays and nested objects are discarded.
                switch (reader.peek()) {
                    case STRING:
                    case NUMBER:
                        final String value = reader.nextString();
                        if (StringUtils.isNotEmpty(value)) {
                            cvt.onField(m, key, value);
                        }
                        break;
                    case BOOLEAN:
                        cvt.onBooleanField(m, key, reader.nextBoolean());
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
        }
        return m;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private ByteArrayQueue msgQueue;
        private OTelOutput output;
        private IMessageConverter dfltCvt;
        private Map<String, IMessageConverter> converters;
        /**
         * Defaults: one worker thread and the inherited REPORT_INTERVAL_MILLIS.
         */
        private int threadCnt = 1;
        private long reportIntervalMillis = REPORT_INTERVAL_MILLIS;

        public Builder msgQueue(final ByteArrayQueue msgQueue) {
            this.msgQueue = msgQueue;
            return this;
        }

        public Builder output(OTelOutput output) {
            this.output = output;
            return this;
        }

        public Builder dfltConverter(final IMessageConverter dfltCvt) {
            this.dfltCvt = dfltCvt;
            return this;
        }

        public Builder converters(final Map<String, IMessageConverter> converters) {
            this.converters = converters;
            return this;
        }

        public Builder threadCount(final int threadCnt) {
            this.threadCnt = threadCnt;
            return this;
        }

        public Builder reportIntervalMillis(final long reportIntervalMillis) {
            this.reportIntervalMillis = reportIntervalMillis;
            return this;
        }

        /**
         * Only output is mandatory; a missing queue, default converter or converter map becomes a
         * new queue, the built-in converter or an empty map. More than 1024 threads is rejected,
         * zero or negative becomes 1, and a non-positive interval reverts to
         * REPORT_INTERVAL_MILLIS.
         */
        public JsonToOTelConsumer build() {
            if (output == null) {
                throw new IllegalArgumentException("OpenTelemetry output not configured");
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
                converters = Collections.emptyMap();
            }
            if (threadCnt > 1024) {
                throw new IllegalArgumentException("Invalid output threads count: " + threadCnt);
            }
            if (threadCnt <= 0) {
                threadCnt = 1;
            }
            if (reportIntervalMillis <= 0L) {
                reportIntervalMillis = REPORT_INTERVAL_MILLIS;
            }

            return new JsonToOTelConsumer(this);
        }

        /**
         * Identifiers and ports become attributes, byte, packet and flow counts become counters,
         * percent_of_total a gauge, and t_int is dropped; any other string or number field is
         * tried as a COUNTER.
         */
        private IMessageConverter buildDfltCvt() {
            // Netflow JSON fields:
            // nfc_id, exp_ip, t_int, protocol, src_ip, dest_ip, src_port, dest_port, input_snmp, output_snmp,
            // src_asn, dest_asn, bytes_in, bytes_out, packets_in, packets_out, flow_count, percent_of_total
            return new DefaultMessageConverter(Map.ofEntries(
                    Map.entry("nfc_id", FieldType.ATTRIBUTE_NUMBER),
                    Map.entry("exp_ip", FieldType.ATTRIBUTE),
                    Map.entry("protocol", FieldType.ATTRIBUTE_NUMBER),
                    Map.entry("src_ip", FieldType.ATTRIBUTE),
                    Map.entry("dest_ip", FieldType.ATTRIBUTE),
                    Map.entry("src_port", FieldType.ATTRIBUTE_NUMBER),
                    Map.entry("dest_port", FieldType.ATTRIBUTE_NUMBER),
                    Map.entry("input_snmp", FieldType.ATTRIBUTE_NUMBER),
                    Map.entry("output_snmp", FieldType.ATTRIBUTE_NUMBER),
                    Map.entry("src_asn", FieldType.ATTRIBUTE_NUMBER),
                    Map.entry("dest_asn", FieldType.ATTRIBUTE_NUMBER),
                    Map.entry("bytes_in", FieldType.COUNTER),
                    Map.entry("bytes_out", FieldType.COUNTER),
                    Map.entry("packets_in", FieldType.COUNTER),
                    Map.entry("packets_out", FieldType.COUNTER),
                    Map.entry("flow_count", FieldType.COUNTER),
                    Map.entry("percent_of_total", FieldType.GAUGE),
                    Map.entry("t_int", FieldType.NONE)
            ), FieldType.COUNTER);
        }
    }
}
