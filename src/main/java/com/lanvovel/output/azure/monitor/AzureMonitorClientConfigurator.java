/*
 * Collects the Azure Monitor output settings and, in startConsumer, builds a
 * JsonToAzureMonitorConsumer around a new AzureMonitorOutput, a message queue and a logs
 * collector. Setters raise hasChanges only when the value differs, so an unchanged configuration
 * returns the running consumer; otherwise the old consumer is stopped before the new output is
 * created.
 */
package com.lanvovel.output.azure.monitor;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.ISyslogConsumer;
import com.lanvovel.output.azure.LogsCollectorAwareConfigurator;

import org.apache.commons.lang3.Strings;

/**
 * Holds the Azure Monitor output settings. Setters set hasChanges only when the value really
 * differs, so startConsumer can keep the running consumer.
 */
public class AzureMonitorClientConfigurator extends LogsCollectorAwareConfigurator {
    private String workspaceId;
    private String sharedKey;
    private String destinationName; // table name, may be a template
    private int maxReportSize;

    public AzureMonitorClientConfigurator(ILogService logService) {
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
        // Declared outside the try so the catch can close an output that was built before a later
        // step failed; it stays null if the constructor itself rejects an empty id or key.
        AzureMonitorOutput output = null;
        try {
            // The constructor checks that id and key are present and base64-decodes the key, so a
            // malformed key fails here.
            output = new AzureMonitorOutput(workspaceId, sharedKey);
            consumer = JsonToAzureMonitorConsumer.builder()
                    .setOutput(output)
                    .setMsgQueue(configureMessagesQueue())
                    .setLogsCollector(configureLogsCollector())
                    .setDestinationName(destinationName)
                    .setThreadCnt(outThreads)
                    .setReportIntervalMillis(outIntMillis)
                    .setMaxReportSize(maxReportSize)
                    .build();

            testAndStartConsumer();
            return consumer;
        } catch (Throwable t) {
            if (output != null) {
                // Shuts down the output's HTTP thread pool, which close() alone would not reach if
                // the consumer was never built.
                output.close();
            }
            close();
            throw t;
        }
    }

    public void setWorkspaceId(String workspaceId) {
        if (!Strings.CS.equals(workspaceId, this.workspaceId)) {
            hasChanges = true;
            this.workspaceId = workspaceId;
        }
    }

    public void setSharedKey(String sharedKey) {
        if (!Strings.CS.equals(sharedKey, this.sharedKey)) {
            hasChanges = true;
            this.sharedKey = sharedKey;
        }
    }

    public void setDestinationName(String destinationName) {
        if (!Strings.CS.equals(destinationName, this.destinationName)) {
            hasChanges = true;
            this.destinationName = destinationName;
        }
    }

    /**
     * The int is compared directly, so repeating the current size keeps the running consumer.
     */
    public void setMaxReportSize(int maxReportSize) {
        if (maxReportSize != this.maxReportSize) {
            hasChanges = true;
            this.maxReportSize = maxReportSize;
        }
    }
}
