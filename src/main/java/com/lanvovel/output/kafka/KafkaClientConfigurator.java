/*
 * Holds Kafka output settings and rebuilds the consumer only when they change. Each setter raises
 * hasChanges only when the new value differs from the stored one. startConsumer returns the
 * current consumer when noChanges() holds; otherwise it stops the old consumer, builds a
 * KafkaOutput and SyslogToKafkaConsumer over a freshly configured queue, and tests and starts it.
 */
package com.lanvovel.output.kafka;

import com.lanvovel.output.AbstractClientConfigurator;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.ISyslogConsumer;

import org.apache.commons.lang3.Strings;

public class KafkaClientConfigurator extends AbstractClientConfigurator {
    private String topicId; // topic id
    private String recordKey; // record key
    private boolean json; // boolean syslog or the json output?
    private String kafkaPropertiesFile; // Kafka client properties file

    public KafkaClientConfigurator(ILogService logService) {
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

        // The old consumer is stopped before building, so two consumers never run on one
        // configuration.
        stopConsumer(); // close fully
        KafkaOutput output = null;
        try {
            ByteArrayQueue msgQueue = configureMessagesQueue();
            // The callback shares msgQueue, so asynchronous send results update the same counters
            // the consumer uses.
            output = new KafkaOutput(kafkaPropertiesFile, new KafkaProducerCallback(msgQueue));
            consumer = SyslogToKafkaConsumer.builder()
                    .setOutput(output)
                    .setMsgQueue(msgQueue)
                    .setTopicId(topicId)
                    .setRecordKey(recordKey)
                    .setJson(json)
                    .setThreadCnt(outThreads)
                    .setReportIntervalMillis(outIntMillis)
                    .build();

            testAndStartConsumer();
            return consumer;
        } catch (Throwable t) {
            // On any failure the producer is closed if it was created, the configurator is closed,
            // and the error is rethrown.
            if (output != null) {
                output.close();
            }
            close();
            throw t;
        }
    }

    public void setKafkaPropertiesFile(String kafkaPropertiesFile) {
        // Case-sensitive and null-safe: setting null over null is not a change.
        if (!Strings.CS.equals(kafkaPropertiesFile, this.kafkaPropertiesFile)) {
            hasChanges = true;
            this.kafkaPropertiesFile = kafkaPropertiesFile;
        }
    }

    public void setTopicId(String topicId) {
        if (!Strings.CS.equals(topicId, this.topicId)) {
            hasChanges = true;
            this.topicId = topicId;
        }
    }

    public void setRecordKey(String recordKey) {
        if (!Strings.CS.equals(recordKey, this.recordKey)) {
            hasChanges = true;
            this.recordKey = recordKey;
        }
    }

    public void setJson(boolean json) {
        if (json != this.json) {
            hasChanges = true;
            this.json = json;
        }
    }
}
