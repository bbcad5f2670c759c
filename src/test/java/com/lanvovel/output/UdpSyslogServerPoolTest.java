/*
 * Checks that UdpSyslogServerPool shares one UDP server per address and port, fans each datagram
 * out to every registered consumer and stops the server when its last consumer leaves. It also
 * checks that OutputBootstrapper restarts an output only when its configurator has really changed.
 * The static helpers are shared with other tests: one picks a port, one sends a datagram and one
 * waits until a port can be bound again.
 */
package com.lanvovel.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.output.kafka.KafkaClientConfigurator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UdpSyslogServerPoolTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void sharesOneSocketPerPortAndReleasesItWithTheLastConsumer() throws Exception {
        UdpSyslogServerPool pool = new UdpSyslogServerPool();
        int port = freePort();
        Recorder direct = new Recorder();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        UdpSyslogServer server = pool.get(LOOPBACK, port);
        // A second get for the same address and port returns the same server rather than opening
        // another socket.
        assertSame(server, pool.get(LOOPBACK, port));
        server.registerConsumer(direct);
        // The aggregated consumer counts as one registration, which passes each datagram to both
        // of its recorders.
        ISyslogConsumer aggregated = new AggregatedConsumer(List.of(first, second), false);
        pool.get(LOOPBACK, port).registerConsumer(aggregated);

        send(port, "nfc_id=1 bytes_in=10");
        for (Recorder r : List.of(direct, first, second)) {
            r.await(1);
            assertEquals("nfc_id=1 bytes_in=10", r.messages.get(0));
        }

        server.deregisterConsumer(direct);
        // Removing one of two consumers leaves the server running.
        assertTrue(server.isActive());
        server.deregisterConsumer(aggregated);
        assertTrue(server.isStopped());
        assertReleased(port);
        // Once released, the next get builds a fresh server.
        assertNotSame(server, pool.get(LOOPBACK, port));
    }

    @Test
    void bootstrapperKeepsAnUnchangedOutputAndRebuildsAChangedOne(@TempDir Path dir) throws Exception {
        Path props = Files.writeString(dir.resolve("producer.properties"), "bootstrap.servers=127.0.0.1:9\n");
        AtomicInteger builds = new AtomicInteger();
        UdpSyslogServerPool servers = new UdpSyslogServerPool();
        // Wrapping the pool counts how many times the bootstrapper asks for a server, which is
        // only when it builds the output.
        IUdpSyslogServerPool pool = (address, port) -> {
            builds.incrementAndGet();
            return servers.get(address, port);
        };
        KafkaClientConfigurator configurator = new KafkaClientConfigurator(new OutputLogService());
        configurator.setKafkaPropertiesFile(props.toString());
        configurator.setTopicId("syslog");
        OutputBootstrapper<KafkaClientConfigurator> output = new OutputBootstrapper<>("k1", configurator);
        int port = freePort();
        output.setAddress(LOOPBACK);
        output.setPort(port);
        try {
            output.start(pool);
            // Starting again with nothing changed reuses the running output.
            output.start(pool);
            assertEquals(1, builds.get());
            // Setting the same topic value again is not treated as a change.
            configurator.setTopicId("syslog");
            output.start(pool);
            assertEquals(1, builds.get());

            // A different topic forces a rebuild, and afterwards the bootstrapper reports no
            // pending changes.
            configurator.setTopicId("flows");
            output.start(pool);
            assertEquals(2, builds.get());
            assertTrue(output.noChanges());
        } finally {
            output.close();
        }
        assertReleased(port);
    }

    /**
     * Binds an ephemeral loopback port, then closes the socket and returns the port number for the
     * test to bind.
     */
    static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    /**
     * A socket closed while its thread is blocked in receive frees the port once that thread leaves it.
     */
    static void assertReleased(int port) throws Exception {
        // Tries to bind the port up to 51 times, 100 ms apart, and rethrows the last bind error
        // once the tries are used up.
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(port, LOOPBACK).close();
                return;
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static void send(int port, String msg) throws IOException {
        byte[] data = msg.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, LOOPBACK, port));
        }
    }

    /**
     * Records each datagram as ASCII text, and its lifecycle methods do nothing.
     */
    private static final class Recorder implements ISyslogConsumer {
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void accept(byte[] raw) {
            messages.add(new String(raw, StandardCharsets.US_ASCII));
        }

        /**
         * Returns after at most 30 s even if fewer messages came in, leaving the assertions to
         * report the shortfall.
         */
        void await(int count) throws InterruptedException {
            for (int i = 0; i < 300 && messages.size() < count; i++) {
                Thread.sleep(100);
            }
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean isJson() {
            return false;
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public void test(ILogService logService) {
        }
    }
}
