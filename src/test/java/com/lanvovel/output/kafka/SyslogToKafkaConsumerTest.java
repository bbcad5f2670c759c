/*
 * Tests the Kafka consumer against a MockProducer that does not complete sends by itself, so the
 * test decides when each send succeeds or fails. Key=value syslog lines are turned into records
 * whose topic and key come from ${field} templates. Each send result is counted in the same
 * ByteArrayQueue the consumer reads from. A second test reads producer properties from a file and
 * checks the error when the file is missing.
 */
package com.lanvovel.output.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.output.ByteArrayQueue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

class SyslogToKafkaConsumerTest {

    @Test
    void sendsTemplatedRecordsAndCountsSendResults() throws Exception {
        // flush would complete every pending send; here the broker answers only when the test says so
        MockProducer<String, String> producer = new MockProducer<>(false, null, new StringSerializer(), new StringSerializer()) {
            @Override
            public synchronized void flush() {
            }
        };
        ByteArrayQueue queue = new ByteArrayQueue();
        // The callback and the consumer share one queue: accept counts lines in, and the callback
        // counts results out or as drops.
        SyslogToKafkaConsumer consumer = SyslogToKafkaConsumer.builder()
                .setOutput(new KafkaOutput(producer, new KafkaProducerCallback(queue)))
                .setMsgQueue(queue)
                .setTopicId("flows_${nfc_id}")
                .setRecordKey("${src_ip}")
                .setReportIntervalMillis(100)
                .build();
        consumer.setName("kafka");
        String[] lines = {
                "nfc_id=20108 src_ip=10.0.0.1 city=Zürich bytes_in=1500",
                "src_ip=\"10.0.0.2\" nfc_id=20103 bytes_in=10",
                "nfc_id=20108 bytes_in=7"};
        // The lines are accepted before start, so they wait in the queue and are sent once the
        // consumer runs.
        for (String l : lines) {
            consumer.accept(l.getBytes(StandardCharsets.UTF_8));
        }
        consumer.start();
        try {
            // Polls every 100 ms, up to 300 times (about 30 s), until all three records are in the
            // producer history.
            for (int i = 0; i < 300 && producer.history().size() < 3; i++) {
                Thread.sleep(100);
            }
            List<String> records = producer.history().stream()
                    .map(r -> r.topic() + "|" + r.key() + "|" + r.value()).collect(Collectors.toList());
            assertEquals(List.of(
                    "flows_20108|10.0.0.1|" + lines[0],
                    "flows_20103|10.0.0.2|" + lines[1],
                    "flows_20108|null|" + lines[2]), records);

            // No send has been completed yet, so nothing is counted out.
            assertEquals(0, queue.totalOut());
            // Results arrive in send order: success, failure, success. This gives 3 in, 2 out and
            // 1 drop.
            assertTrue(producer.completeNext());
            assertTrue(producer.errorNext(new KafkaException("broker down")));
            assertTrue(producer.completeNext());
            assertEquals(3, queue.totalIn());
            assertEquals(2, queue.totalOut());
            assertEquals(1, queue.totalDrops());
        } finally {
            consumer.stop();
        }
        assertTrue(producer.closed());
    }

    @Test
    void readsProducerPropertiesFile() {
        // The file supplies the bootstrap servers and serializer; client.id ends up as
        // "syslog-output#" followed by digits.
        Properties props = KafkaOutput.buildProperties("stubs/kafka/producer.properties");
        assertEquals("127.0.0.1:9092", props.getProperty("bootstrap.servers"));
        assertEquals(StringSerializer.class.getName(), props.getProperty("value.serializer"));
        assertTrue(props.getProperty("client.id").matches("syslog-output#\\d+"));

        // A missing file makes startConsumer throw before any consumer exists, so getStat is still
        // null; the null log service is never used on this path.
        KafkaClientConfigurator configurator = new KafkaClientConfigurator(null);
        configurator.setTopicId("syslog");
        configurator.setKafkaPropertiesFile("missing.properties");
        KafkaException e = assertThrows(KafkaException.class, configurator::startConsumer);
        assertTrue(e.getMessage().startsWith("Kafka properties file read failed"), e.getMessage());
        assertNull(configurator.getStat());
    }
}
