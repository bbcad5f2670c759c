/*
 * Drains raw JSON log messages from a byte queue and sends them to an Azure Monitor output in
 * batches capped by a size limit. When the destination name holds substitution variables, each
 * message is parsed, its destination name is resolved, and the message is put into a shared
 * collector keyed by destination. Separate collector threads then take per-destination queues from
 * it and send them. Otherwise report() batches straight to the one fixed destination. Sent and
 * dropped counts are kept on the message queue, and the Builder validates and defaults all
 * settings.
 */
package com.lanvovel.output.azure.monitor;

import com.lanvovel.output.AbstractSyslogConsumer;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.StringSubstitutor;
import com.lanvovel.output.SyslogUtils;
import com.lanvovel.output.azure.LogsCollector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonToAzureMonitorConsumer extends AbstractSyslogConsumer {
    private static final Log log = LogFactory.getLog(JsonToAzureMonitorConsumer.class);

    /**
     * Upper bound for maxReportSize; the Builder replaces zero, negative or larger values with it.
     */
    private static final int MAX_REPORT_SIZE = 30_000_000;

    private final IAzureMonitorOutput output;
    private final int maxReportSize;
    private final String destinationName;
    private final StringSubstitutor destNameSubstitutor;
    private final LogsCollector logsCollector;

    public JsonToAzureMonitorConsumer(Builder bld) {
        // Passes true where the Kafka consumer passes its json setting, as this consumer only
        // handles JSON messages.
        super(bld.msgQueue, bld.threadCnt, bld.reportIntervalMillis, true);
        this.output = bld.output;
        this.destinationName = bld.destinationName;
        this.maxReportSize = bld.maxReportSize;
        this.destNameSubstitutor = bld.destNameSubstitutor;
        // A null substitutor means single-destination mode: the supplied collector is cleared and
        // not kept, and the null logsCollector is the flag that getExecutorsCount, schedule and
        // logStat check.
        if (destNameSubstitutor == null) {
            bld.logsCollector.clear();
            logsCollector = null;
        } else {
            logsCollector = bld.logsCollector;
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        output.close();
    }

    @Override
    protected int getExecutorsCount() {
        // With a collector, threadCnt report threads plus threadCnt collector threads plus one are
        // needed, e.g. threadCnt=2 gives 5 instead of 3.
        return logsCollector != null ? threadCnt*2+1 : threadCnt+1;
    }

    @Override
    protected void schedule() {
        super.schedule();
        if (logsCollector != null) {
            // Collector threads run next to report(), draining the per-destination queues that
            // report() fills.
            scheduleThreads(this::reportCollector);
        }
        // display configuration parameters
        log.info(name + " scheduled" +
                " threads=" + threadCnt +
                " report_interval=" + reportIntervalMillis +
                " max_msg_size=" + maxReportSize +
                " dest_name=" + destinationName);
    }

    @Override
    public void test(ILogService logService) {
        // Runs asynchronously and sends an empty batch to the name resolved with no variables;
        // errors go to logService rather than being thrown, with AzureMonitorLogsException
        // reported as a configuration problem.
        executor.execute(() -> {
            try {
                String destName = destNameSubstitutor != null ?
                        destNameSubstitutor.substitute(Collections.emptyMap()) : destinationName;
                output.send(destName, Collections.emptyList());
            } catch (AzureMonitorLogsException e) {
                logService.error("Azure Log Analytics Workspace output invalid configuration. " + e.getMessage());
            } catch (Throwable e) {
                logService.error("Azure Log Analytics Workspace output test failed: " + e);
            }
        });
    }

    @Override
    protected void report() {
        // Starting at 1 and adding length+1 per message gives the exact size of "[a,b]": two
        // 10-byte messages give 1+11+11=23.
        int size = 1; // all messages one json array
        List<String> jsonMessages = new ArrayList<>();
        byte[] raw;
        // Stops when the queue is empty or the consumer goes inactive; a failing message is
        // counted as a drop and the loop goes on.
        while (active && (raw = msgQueue.poll()) != null) {
            try {
                String json = new String(raw, StandardCharsets.UTF_8);
                // check if we have to split logs by table name (json destination name )
                if (destNameSubstitutor != null) {
                    // Parse failures yield an empty map, so a destination name is still produced.
                    String destName = destNameSubstitutor.substitute(parseJson(json));
                    logsCollector.put(destName, json);
                } else {
                    // check if max report size reached - output current json report
                    if (size + raw.length + 1 > maxReportSize && jsonMessages.size() > 0) {
                        send(destinationName, jsonMessages);
                        jsonMessages.clear();
                        size = 1;
                    }
                    jsonMessages.add(json);
                    // one byte added because json array size is |json log|*N + N where N = number of messages;
                    size += (raw.length + 1);
                }
            } catch (Throwable t) {
                msgQueue.incrementDrops();
                log.warn(name + " message process failed", t);
            }
        }
        // Sends what is left, also when the loop ended because the consumer went inactive.
        if (jsonMessages.size() > 0) {
            send(destinationName, jsonMessages);
        }
    }

    /**
     * Takes one destination queue at a time, drains it into a batch until it is empty, the
     * consumer stops or size reaches maxReportSize, then sends it to that queue's destination.
     * Here size counts string characters, not UTF-8 bytes, and is checked after adding, so a batch
     * can exceed the limit by its last message; messages left after the break are not polled in
     * this pass.
     */
    private void reportCollector() {
        List<String> jsonMessages = new ArrayList<>();
        LogsCollector.LogsQueue q;
        while (active && (q = logsCollector.getLogs()) != null) {
            int size = 1; // all messages one json array
            String json;
            while (active && (json = q.poll()) != null) {
                jsonMessages.add(json);
                size += (json.length() + 1); // |json log|*N + N where N = number of messages;
                if (size >= maxReportSize) {
                    break;
                }
            }
            if (jsonMessages.size() > 0) {
                send(q.getDestName(), jsonMessages);
                // The list is reused for the next destination.
                jsonMessages.clear();
            }
        }
    }

    /**
     * On success the batch size is added to the out count; any Throwable is logged and the whole
     * batch counted as drops, never rethrown, so the draining loops keep running.
     */
    private void send(String destName, List<String> jsonMessages) {
        try {
            output.send(destName, jsonMessages);
            msgQueue.addOut(jsonMessages.size());
        } catch (Throwable t) {
            log.warn(name + " send failed: " + t);
            msgQueue.addDrops(jsonMessages.size());
        }
    }

    private Map<String, String> parseJson(String json) {
        try {
            // Only the substitutor's variables are extracted; an IOException gives an empty map.
            return SyslogUtils.parseJson(destNameSubstitutor.getVariables(), json);
        } catch (IOException e) {
            log.warn(name + " parse failed: " + json);
            return Collections.emptyMap();
        }
    }

    @Override
    protected void logStat() {
        super.logStat();
        if (logsCollector != null) {
            if (log.isInfoEnabled()) {
                log.info(String.format("%s stat output: dests=%d logs=%d content_bytes=%d",
                        name, logsCollector.destSize(), logsCollector.logsSize(), logsCollector.contentSize()));
            }
            // Past MAX_QUEUE_SIZE content the collector is cleared, discarding all buffered
            // messages after the error log.
            if (logsCollector.contentSize() > MAX_QUEUE_SIZE) {
                log.error(name + " output collector limit exceeded: " + logsCollector.contentSize());
                logsCollector.clear();
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects settings; build() validates them and fills defaults before creating the consumer.
     */
    public static class Builder {

        private ByteArrayQueue msgQueue;
        private LogsCollector logsCollector;
        private IAzureMonitorOutput output;
        private String destinationName;
        private StringSubstitutor destNameSubstitutor;
        private int threadCnt = 1;
        private long reportIntervalMillis = REPORT_INTERVAL_MILLIS;
        private int maxReportSize;

        public Builder setMsgQueue(ByteArrayQueue msgQueue) {
            this.msgQueue = msgQueue;
            return this;
        }

        public Builder setLogsCollector(LogsCollector logsCollector) {
            this.logsCollector = logsCollector;
            return this;
        }

        public Builder setOutput(IAzureMonitorOutput output) {
            this.output = output;
            return this;
        }

        public Builder setDestinationName(String destinationName) {
            this.destinationName = destinationName;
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

        public JsonToAzureMonitorConsumer build() {
            // required fields
            if (output == null) {
                throw new IllegalArgumentException("Azure Monitor output not configured");
            }
            if (StringUtils.isEmpty(destinationName)) {
                throw new IllegalArgumentException("Destination name is required");
            }
            // optional fields and defaults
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
            if (maxReportSize <= 0 || maxReportSize > MAX_REPORT_SIZE) {
                maxReportSize = MAX_REPORT_SIZE;
            }
            if (logsCollector == null) {
                logsCollector = new LogsCollector(threadCnt * 6);
            }
            // The Builder's substitutor decides the consumer's mode; validation uses the name
            // resolved with an empty map, so a templated name is checked in its no-variables form.
            destNameSubstitutor = StringSubstitutor.build(destinationName);
            output.validateDestinationName(destNameSubstitutor != null ?
                    destNameSubstitutor.substitute(Collections.emptyMap()) : destinationName);
            // build and return consumer
            return new JsonToAzureMonitorConsumer(this);
        }
    }
}
