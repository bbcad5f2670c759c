/*
 * Starts two OpenTelemetry outputs from one Properties text, one sending metrics over gRPC and one
 * sending logs over HTTP, both listening on the same UDP port. The test sends one JSON datagram,
 * waits until the stub receiver has both a data point and a log record, and checks both. It then
 * checks that closing the service frees the port, and that an unknown setting key is rejected.
 */
package com.lanvovel.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.OtlpReceiver;

class OutputServiceTest {

    @Test
    void startsTheOutputsOfAConfigOnOneSocketAndClosesThem() throws Exception {
        // Port 0 for both receivers lets the stub pick free ports, which are then read back for
        // the URLs.
        OtlpReceiver receiver = new OtlpReceiver(0, 0, null, null, null).start();
        int port = UdpSyslogServerPoolTest.freePort();
        Properties config = new Properties();
        // The metrics.type value carries a trailing # remark that Properties keeps, so the output
        // only starts if the service ignores that text.
        config.load(new StringReader("outputs=metrics, logs\n"
                + "metrics.type=opentelemetry   # metrics over gRPC\n"
                + "metrics.address=127.0.0.1\n"
                + "metrics.port=" + port + "\n"
                + "metrics.url=http://localhost:" + receiver.getGrpcPort() + "\n"
                + "metrics.outIntMillis=200\n"
                + "logs.type=opentelemetry\n"
                + "logs.address=127.0.0.1\n"
                + "logs.port=" + port + "\n"
                + "logs.url=http://localhost:" + receiver.getHttpPort() + "/v1/logs\n"
                + "logs.grpc=false\n"
                + "logs.metrics=false\n"
                + "logs.outIntMillis=200\n"));
        OutputService service = new OutputService();
        try {
            service.start(config);
            UdpSyslogServerPoolTest.send(port, "{\"nfc_id\":20108,\"src_ip\":\"10.0.0.1\",\"bytes_in\":1500}");
            // Polls for up to 30 s, since the outputs export on their own schedule of 200 ms.
            for (int i = 0; i < 300 && (receiver.points.isEmpty() || receiver.logs.isEmpty()); i++) {
                Thread.sleep(100);
            }
            // The numeric field bytes_in becomes the data point value, and the other fields become
            // its attributes.
            assertEquals("bytes_in=1500 {nfc_id=20108, src_ip=10.0.0.1}", receiver.points.get(0));
            assertEquals("{\"nfc_id\":20108,\"src_ip\":\"10.0.0.1\",\"bytes_in\":1500}", receiver.logs.get(0));
        } finally {
            service.close();
            receiver.stop();
        }
        // After close, no output may still hold the shared UDP port.
        UdpSyslogServerPoolTest.assertReleased(port);

        // batch is not a setting of this output, so configure fails, naming the missing setter.
        config.setProperty("logs.batch", "1");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new OutputService().configure("logs", config));
        assertTrue(e.getMessage().endsWith("has no setter for batch"), e.getMessage());
    }
}
