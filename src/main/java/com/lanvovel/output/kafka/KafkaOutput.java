/*
 * Wraps a Kafka producer that sends string key/value records with one shared completion callback.
 * The public constructor loads producer properties from a file, adds String serializers if absent
 * and gives each instance a distinct client id. Producer build errors are rewritten into a shorter
 * message. The package-private constructor takes a ready producer instead.
 */
package com.lanvovel.output.kafka;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaOutput implements AutoCloseable {
    private static final Log log = LogFactory.getLog(KafkaOutput.class);

    /**
     * Process-wide counter, starting at 1, for client id suffixes.
     */
    private static final AtomicInteger ID = new AtomicInteger(1);
    private final Producer<String, String> producer;
    private final Callback callback;

    public KafkaOutput(String propertiesFile, Callback callback) {
        Properties props = buildProperties(propertiesFile);
        try {
            this.producer = new KafkaProducer<>(props);
        } catch (KafkaException e) {
            throw formatKafkaException(e);
        }
        this.callback = callback;
    }

    KafkaOutput(Producer<String, String> producer, Callback callback) {
        this.producer = producer;
        this.callback = callback;
    }

    static Properties buildProperties(String propertiesFile) {
        try {
            Properties props = new Properties();
            try (Reader reader = new FileReader(propertiesFile)) {
                props.load(reader);
            }

            // putIfAbsent keeps serializers set in the file.
            props.putIfAbsent("key.serializer", StringSerializer.class.getName());
            props.putIfAbsent("value.serializer", StringSerializer.class.getName());

            // ID suffix to common client Id
            String clientId = props.getProperty("client.id", "nfo") + "#" + ID.getAndIncrement();
            // E.g. client.id "app" becomes "app#1", the next instance "app#2"; with no client.id
            // the first gives "nfo#1".
            props.put("client.id", clientId);

            return props;

        } catch (Exception e) {
            // Any failure, such as a missing file, becomes a KafkaException; it is thrown before
            // the constructor's try block, so it reaches the caller unformatted.
            throw new KafkaException("Kafka properties file read failed: " + e.getMessage(), e);
        }
    }

    public void send(String topicId,  String key, String value) {
        // Sending is asynchronous; the callback runs on completion, and flush() blocks until
        // buffered records complete.
        this.producer.send(new ProducerRecord<>(topicId, key, value), callback);
    }

    public void flush() {
        this.producer.flush();
    }

    @Override
    public void close() {
        this.producer.close();
    }

    /**
     * With no cause, e is returned unchanged. Otherwise the message is e's text ending in ". " (or
     * a default), then the cause's text: for a cause of exactly KafkaException containing the
     * class name, only the part after the first ": ", else its toString. E.g. "Failed to construct
     * kafka producer" with cause "org.apache.kafka.common.KafkaException: bad value" gives "Failed
     * to construct kafka producer. bad value". The new exception carries no cause.
     */
    private static KafkaException formatKafkaException(KafkaException e) {
        log.warn("Kafka producer build failed", e);
        if (e.getCause() != null) {
            StringBuilder msg = new StringBuilder();
            if (StringUtils.isNotEmpty(e.getMessage())) {
                msg.append(e.getMessage());
                if (msg.charAt(msg.length()-1) != '.') {
                    msg.append('.');
                }
                msg.append(' ');
            } else {
                msg.append("Kafka producer configuration failed. ");
            }
            if (e.getCause().getClass() == KafkaException.class) {
                if (Strings.CS.contains(e.getCause().getMessage(), KafkaException.class.getName())) {
                    msg.append(StringUtils.substringAfter(e.getCause().getMessage(), ": "));
                } else {
                    msg.append(e.getCause().getMessage());
                }
            } else {
                msg.append(e.getCause());
            }
            return new KafkaException(msg.toString());
        }
        return e;
    }
}
