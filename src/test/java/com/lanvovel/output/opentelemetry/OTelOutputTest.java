/*
 * Tests the OpenTelemetry output against an OtlpReceiver stub that records data points, log bodies
 * and Authorization headers. The tests cover metrics over gRPC with a bearer token and a
 * per-nfc_id custom converter, and logs over HTTPS with client certificates and basic auth. They
 * also check that a custom default converter is kept when a changed setting rebuilds the consumer,
 * and that the builder rejects an auth scheme missing its credentials. Each test starts its own
 * receiver and closes the configurator and receiver in finally.
 */
package com.lanvovel.output.opentelemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvovel.output.Await;
import com.lanvovel.output.ISyslogConsumer;
import com.lanvovel.output.RecordingLogService;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.OtlpReceiver;

class OTelOutputTest {

    /**
     * One JSON flow record. Tests derive variants by replacing the nfc_id, byte count or
     * destination address in the text.
     */
    private static final String FLOW = "{\"time\":\"2026-12-17T10:20:30.123Z\",\"nfc_id\":20108,\"src_ip\":\"10.0.0.1\"," +
            "\"dest_ip\":\"10.0.0.2\",\"src_port\":443,\"bytes_in\":1500,\"packets_in\":3,\"t_int\":60}";

    private final RecordingLogService logService = new RecordingLogService();

    @Test
    void metricsOverGrpcWithBearerAndCustomConverter() throws Exception {
        // Port 0 lets the receiver choose free gRPC and HTTP ports; the null TLS files make it
        // listen without TLS.
        OtlpReceiver receiver = new OtlpReceiver(0, 0, null, null, null).start();
        OTelClientConfigurator cfg = new OTelClientConfigurator(logService);
        try {
            cfg.setName("otel");
            cfg.setUrl("http://localhost:" + receiver.getGrpcPort());
            // With scheme 2 the password is sent as a token, and the receiver sees "Bearer tok".
            cfg.setAuthScheme(2);
            cfg.setPassword("tok");
            cfg.setOutIntMillis(200);
            cfg.configureDefaultConverters();
            // Applies only to records with nfc_id 20200: nfc_id becomes a numeric attribute,
            // bytes_in a counter, and every other field is dropped.
            cfg.addCustomConverters(new StringReader("[20200]\nnfc_id=attribute_number\nbytes_in=counter\n*=none\n"));
            ISyslogConsumer consumer = cfg.startConsumer();
            consumer.accept(FLOW.getBytes(StandardCharsets.US_ASCII));
            consumer.accept(FLOW.replace("20108", "20200").replace("1500", "700").getBytes(StandardCharsets.US_ASCII));
            // Three points are expected: bytes_in and packets_in from the default converter, plus
            // bytes_in from the 20200 record. They are sorted because arrival order is not fixed.
            // t_int shows up neither as a point nor as an attribute.
            Await.until(() -> cfg.getStat().getDataPoints() >= 3);
            assertEquals(List.of("bytes_in=1500 {dest_ip=10.0.0.2, nfc_id=20108, src_ip=10.0.0.1, src_port=443,"
                    + " time=2026-12-17T10:20:30.123Z}",
                    "bytes_in=700 {nfc_id=20200}",
                    "packets_in=3 {dest_ip=10.0.0.2, nfc_id=20108, src_ip=10.0.0.1, src_port=443,"
                    + " time=2026-12-17T10:20:30.123Z}"),
                    receiver.points.stream().sorted().toList());
            assertEquals("Bearer tok", receiver.authorizations.get(0));
            // Out counts the two accepted records, not the three data points.
            assertEquals(2, cfg.getStat().getOut());
            assertEquals(List.of(), logService.messages);
        } finally {
            cfg.close();
            receiver.stop();
        }
    }

    @Test
    void logsOverHttpsWithClientCertificateAndBasic() throws Exception {
        OtlpReceiver receiver = new OtlpReceiver(0, 0, "stubs/tls/server.pem", "stubs/tls/server-key.pem",
                "stubs/tls/ca.pem").start();
        OTelClientConfigurator cfg = new OTelClientConfigurator(logService);
        try {
            cfg.setName("otel-logs");
            // Turning off metrics and gRPC makes the output send each record as a log over HTTP to
            // the /v1/logs path.
            cfg.setMetrics(false);
            cfg.setGrpc(false);
            cfg.setUrl("https://localhost:" + receiver.getHttpPort() + "/v1/logs");
            // Scheme 1 sends the user name and password as the Basic header recorded below.
            cfg.setAuthScheme(1);
            cfg.setUserName("u");
            cfg.setPassword("p");
            // The CA file lets the client trust the receiver's certificate. The client certificate
            // and key, unlocked with the password, answer the receiver, which was given the same
            // CA.
            cfg.setTlsTrustCertChainFile("stubs/tls/ca.pem");
            cfg.setTlsCertChainFile("stubs/tls/client.pem");
            cfg.setTlsKeyFile("stubs/tls/client-key.pem");
            cfg.setTlsKeyPwd("changeit");
            cfg.setOutIntMillis(200);
            cfg.configureDefaultConverters();
            // A non-ASCII value is sent as UTF-8 and must arrive unchanged as the log body.
            String flow = FLOW.replace("10.0.0.2", "Zürich");
            cfg.startConsumer().accept(flow.getBytes(StandardCharsets.UTF_8));
            Await.until(() -> cfg.getStat().getOut() == 1);
            assertEquals(List.of(flow), receiver.logs);
            assertEquals(List.of("Basic dTpw"), receiver.authorizations);
            assertEquals(List.of(), logService.messages);
        } finally {
            cfg.close();
            receiver.stop();
        }
    }

    @Test
    void customDefaultConverterSurvivesARebuild() throws Exception {
        OtlpReceiver receiver = new OtlpReceiver(0, 0, null, null, null).start();
        OTelClientConfigurator cfg = new OTelClientConfigurator(logService);
        try {
            cfg.setName("otel");
            cfg.setUrl("http://localhost:" + receiver.getGrpcPort());
            cfg.setOutIntMillis(200);
            // A [default] stanza replaces the default converter, so configureDefaultConverters is
            // not called in this test.
            cfg.setCustomConverters(new StringReader("[default]\nnfc_id=attribute_number\nbytes_in=counter\n*=none\n"));
            for (String scope : new String[] { "first", "rebuilt" }) {
                cfg.setScopeName(scope); // a changed setting rebuilds the consumer
                cfg.startConsumer().accept(FLOW.getBytes(StandardCharsets.US_ASCII));
                // The receiver's points accumulate across both rounds, so the second round waits
                // for two.
                Await.until(() -> receiver.points.size() >= (scope.equals("first") ? 1 : 2));
            }
            // Both points carry only nfc_id, which shows the custom default still applies after
            // the rebuild.
            assertEquals(List.of("bytes_in=1500 {nfc_id=20108}", "bytes_in=1500 {nfc_id=20108}"), receiver.points);
        } finally {
            cfg.close();
            receiver.stop();
        }
    }

    @Test
    void authSchemesRequireTheirCredentials() {
        // without an auth scheme no header is needed
        OTelOutput.builder(logService).name("o").metricUrl("http://localhost:1").build().close();
        // Each row holds scheme, user name, password and the expected message. An empty password
        // counts as missing, and for Bearer and custom schemes the password field is the required
        // token.
        Object[][] cases = {
                { AuthScheme.BASIC, null, "p", "o: username is required when Basic authentication scheme is specified" },
                { AuthScheme.BASIC, "u", "", "o: password is required when Basic authentication scheme is specified" },
                { AuthScheme.BEARER, "u", null, "o: token is required when Bearer authentication scheme is specified" },
                { AuthScheme.CUSTOM, null, null, "o: token is required when custom authentication scheme is specified" } };
        for (Object[] c : cases) {
            OTelOutput.OTelOutputBuilder bld = OTelOutput.builder(logService).name("o").metricUrl("http://localhost:1")
                    .authScheme((AuthScheme) c[0]).userName((String) c[1])
                    .password(c[2] != null ? ((String) c[2]).toCharArray() : null);
            assertEquals(c[3], assertThrows(IllegalArgumentException.class, bld::build).getMessage());
        }
    }

}
