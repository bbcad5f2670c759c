/*
 * Drains raw messages from a byte queue and sends each as a Kafka record whose topic and key are
 * fixed or computed per message from substitution templates. When either template has variables,
 * the message is parsed as JSON or syslog according to the json flag, extracting only the needed
 * variables. The producer is flushed after each drain pass that sent anything, and stop() flushes
 * and closes it. The Builder trims and validates topic and key and fills defaults.
 */
package com.lanvovel.output.kafka;

import com.lanvovel.output.AbstractSyslogConsumer;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.StringSubstitutor;
import com.lanvovel.output.SyslogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SyslogToKafkaConsumer extends AbstractSyslogConsumer {

    private final KafkaOutput output;
    private final String topicId;
    private final String recordKey;
    private final StringSubstitutor topicIdSubstitutor;
    private final StringSubstitutor recordKeySubstitutor;
    private final Set<String> substitutionVariables;

    /**
     * Private, so consumers are only made through the Builder, which has already trimmed topicId
     * and recordKey.
     */
    private SyslogToKafkaConsumer(Builder bld) {
        super(bld.msgQueue, bld.threadCnt, bld.reportIntervalMillis, bld.json);
        this.output = bld.output;
        this.topicId = bld.topicId;
        this.recordKey = bld.recordKey;
        this.topicIdSubstitutor = StringSubstitutor.build(topicId);
        this.recordKeySubstitutor = StringSubstitutor.build(recordKey);
        // Union of both templates' variables, so one parse serves topic and key; an empty set
        // skips per-message parsing.
        this.substitutionVariables = new HashSet<>();
        if (topicIdSubstitutor != null) {
            substitutionVariables.addAll(topicIdSubstitutor.getVariables());
        }
        if (recordKeySubstitutor != null) {
            substitutionVariables.addAll(recordKeySubstitutor.getVariables());
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        log.info(name + " scheduled" +
                " topicId=" + topicId +
                " recordKey=" + recordKey +
                " json=" + json +
                " threads=" + threadCnt +
                " report_interval=" + reportIntervalMillis);
    }

    @Override
    public synchronized void stop() {
        super.stop();
        // super.stop() runs first, then buffered records are flushed before closing; failures are
        // logged, not thrown.
        try {
            // flush on close
            output.flush();
            output.close();
        } catch(Exception e) {
            log.warn(name + " producer close failed", e);
        }
    }

    @Override
    protected void report() {
        long outCnt = 0;
        byte[] raw;
        while (active && (raw = msgQueue.poll()) != null) {
            try {
                String s = new String(raw, StandardCharsets.UTF_8);
                if (substitutionVariables.size() > 0) {
                    Map<String, String> parsed = json ? parseJson(s) : parseSyslog(s);
                    // A template without variables falls back to its fixed value; the key may be
                    // null when none was configured.
                    String topicId = topicIdSubstitutor != null ? topicIdSubstitutor.substitute(parsed) : this.topicId;
                    String key = recordKeySubstitutor != null ? recordKeySubstitutor.substitute(parsed) : recordKey;
                    output.send(topicId, key, s);
                } else {
                    output.send(this.topicId, this.recordKey, s);
                }
                // Counts records handed to the producer, not delivered; here only send exceptions
                // count as drops, and out counts are left to the producer callback.
                outCnt++;
            } catch (Throwable t) {
                msgQueue.incrementDrops();
                log.warn(name + " send failed", t);
            }
        }
        // Flushes only after at least one send, blocking until the batch's records complete.
        if (outCnt > 0) {
            // flush on batch
            output.flush();
        }
    }

    private Map<String, String> parseSyslog(String syslog) {
        return SyslogUtils.parseSyslog(substitutionVariables, syslog);
    }

    private Map<String, String> parseJson(String json) {
        try {
            return SyslogUtils.parseJson(substitutionVariables, json);
        } catch (IOException e) {
            log.warn(name + " parse failed: " + json);
            return Collections.emptyMap();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private ByteArrayQueue msgQueue;
        private KafkaOutput output;
        private int threadCnt = 1;
        private long reportIntervalMillis = REPORT_INTERVAL_MILLIS;
        private String topicId;
        private String recordKey;
        private boolean json;

        public Builder setMsgQueue(ByteArrayQueue msgQueue) {
            this.msgQueue = msgQueue;
            return this;
        }
        
        public Builder setOutput(KafkaOutput output) {
            this.output = output;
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

        public Builder setTopicId(String topicId) {
            this.topicId = topicId;
            return this;
        }

        public Builder setRecordKey(String recordKey) {
            this.recordKey = recordKey;
            return this;
        }

        public Builder setJson(boolean json) {
            this.json = json;
            return this;
        }

        public SyslogToKafkaConsumer build() {
            if (output == null) {
                throw new IllegalArgumentException("Kafka output not configured");
            }
            // Blank topics are rejected; a blank record key becomes null.
            topicId = StringUtils.trimToNull(topicId);
            if (topicId == null) {
                throw new IllegalArgumentException("Topic ID is a required field");
            }
            recordKey = StringUtils.trimToNull(recordKey);

            if (msgQueue == null) {
                msgQueue = new ByteArrayQueue();
            }
            // Counts above 1024 are rejected; zero or negative become 1.
            if (threadCnt > 1024) {
                throw new IllegalArgumentException("Invalid output threads count: " + threadCnt);
            } else if (threadCnt <= 0) {
                threadCnt = 1;
            }
            if (reportIntervalMillis <= 0) {
                reportIntervalMillis = REPORT_INTERVAL_MILLIS;
            }
            return new SyslogToKafkaConsumer(this);
        }
    }
}
