/*
 * Updates the message queue's out and drop counters when a Kafka send completes.
 */
package com.lanvovel.output.kafka;

import com.lanvovel.output.ByteArrayQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

class KafkaProducerCallback implements Callback {
    private static final Log log = LogFactory.getLog(KafkaProducerCallback.class);

    private final ByteArrayQueue queue;

    public KafkaProducerCallback(ByteArrayQueue queue) {
        this.queue = queue;
    }

    @Override
    public void onCompletion(RecordMetadata metadata, Exception exception) {
        if (exception == null) {
            queue.incrementOut();
        } else {
            // A failure with null metadata is neither counted as a drop nor logged.
            if (metadata != null) {
                queue.incrementDrops();
                if (log.isTraceEnabled()) {
                    log.trace("Send failed: " + exception);
                }
            }
        }
    }
}
