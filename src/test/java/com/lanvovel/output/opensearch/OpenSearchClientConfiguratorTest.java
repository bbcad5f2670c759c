/*
 * Tests the OpenSearch output against an OpenSearchNode started once on two free ports and shared
 * by all tests. The first test indexes JSON into an index named from ${nfc_id} and the record's
 * date, moves "time" to "@timestamp", and relies on an uploaded index template for field mappings.
 * The second shows that a template the node rejects is logged while indexing goes on. The third
 * checks the credential rules of the output builder. The await, get and send helpers read results
 * back over plain HTTP, polling because indexing happens in the background.
 */
package com.lanvovel.output.opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.output.ISyslogConsumer;
import com.lanvovel.output.RecordingLogService;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.OpenSearchNode;

class OpenSearchClientConfiguratorTest {

  /**
   * Shared by all tests, so the indices and templates one test creates stay on the node for the
   * others.
   */
  private static OpenSearchNode node;

  private final RecordingLogService logService = new RecordingLogService();

  @BeforeAll
  static void startNode() throws Exception {
    // Each freePort call asks the system for a port, so the node gets two distinct ports unless
    // the system hands back the same number twice.
    node = new OpenSearchNode(freePort(), freePort());
  }

  @AfterAll
  static void stopNode() throws Exception {
    node.close();
  }

  @Test
  void indexesJsonIntoTemplatedIndexWithTemplate() throws Exception {
    // ${time:yyyy.MM.dd} formats the record's time field, so 2026-12-17T10:20:30… gives index
    // flows-20108-2026.12.17.
    OpenSearchClientConfigurator configurator = configurator("flows-${nfc_id}-${time:yyyy.MM.dd}");
    configurator.setTemplateMappingsName("flows");
    configurator.setTemplateMappingsFile("examples/opensearch-template.json");
    ISyslogConsumer consumer = configurator.startConsumer();
    try {
      consumer.accept(("{\"time\":\"2026-12-17T10:20:30.123456+01:00\",\"nfc_id\":\"20108\",\"src_ip\":\"10.0.0.1\","
          + "\"city\":\"Zürich\"}").getBytes(StandardCharsets.UTF_8));
      // nfc_id is a JSON number here and still fills the index name, giving
      // flows-20103-2026.12.18.
      consumer.accept("{\"time\":\"2026-12-18T00:00:01Z\",\"nfc_id\":20103}".getBytes(StandardCharsets.US_ASCII));

      // Searches until a hit holds the record's src_ip; this record is the only one with that
      // address.
      String hit = await("/flows-20108-2026.12.17/_search", "10.0.0.1");
      assertTrue(hit.contains("\"@timestamp\":\"2026-12-17T10:20:30.123456+01:00\""), hit);
      // The time value is stored as @timestamp and the original "time" key is not kept.
      assertFalse(hit.contains("\"time\""), hit);
      assertTrue(hit.contains("\"city\":\"Zürich\""), hit);
      assertTrue(await("/flows-20103-2026.12.18/_search", "\"@timestamp\":\"2026-12-18T00:00:01Z\"").contains("20103"));
      // the mapping comes from the uploaded template: src_ip would be text without it
      assertTrue(get("/flows-20108-2026.12.17/_mapping").contains("\"src_ip\":{\"type\":\"ip\"}"));
      assertEquals(List.of(), logService.messages);
    } finally {
      configurator.close();
    }
  }

  @Test
  void brokenTemplateIsLoggedAndIndexingGoesOn(@TempDir Path dir) throws Exception {
    Path template = dir.resolve("broken.json");
    // The unknown field type "nonsense" makes the node refuse this template.
    Files.writeString(template, "{\"index_patterns\":[\"plain*\"],\"template\":{\"mappings\":{\"properties\":"
        + "{\"a\":{\"type\":\"nonsense\"}}}}}");
    OpenSearchClientConfigurator configurator = configurator("plain");
    configurator.setTemplateMappingsName("broken");
    configurator.setTemplateMappingsFile(template.toString());
    ISyslogConsumer consumer = configurator.startConsumer();
    try {
      // The failure is logged during startConsumer, before any line is accepted, and it is the
      // only message.
      assertEquals(1, logService.messages.size(), logService.messages.toString());
      assertTrue(logService.messages.get(0).startsWith("os index template save failed: "), logService.messages.get(0));
      consumer.accept("{\"time\":\"2026-12-17T10:20:30Z\",\"a\":\"x\"}".getBytes(StandardCharsets.US_ASCII));
      assertTrue(await("/plain/_search", "\"@timestamp\":\"2026-12-17T10:20:30Z\"").contains("\"a\":\"x\""));
      // 404 shows the rejected template was never stored under the name "broken".
      assertEquals(404, send("/_index_template/broken").statusCode());
    } finally {
      configurator.close();
    }
  }

  @Test
  void buildRequiresBasicAuthOrClientCertificateWithKeyPassword() throws Exception {
    // Each row holds user, password, certificate file, key file and the expected message. An empty
    // password counts as missing, and a certificate without a key file does not count as a client
    // certificate. With a certificate and key, the key password is required even when basic
    // credentials are also given.
    String[][] rejected = {
        {null, null, null, null, "Username/password or client certificate must be provided"},
        {"admin", "", null, null, "Username/password or client certificate must be provided"},
        {null, null, "stubs/tls/client.pem", null, "Username/password or client certificate must be provided"},
        {"admin", "admin", "stubs/tls/client.pem", "stubs/tls/client-key.pem", "TLS key password is a required field"}};
    for (String[] r : rejected) {
      OpenSearchOutput.Builder bld = builder(r[0], r[1], r[2], r[3]);
      assertEquals(r[4], assertThrows(IllegalArgumentException.class, bld::build).getMessage());
    }
    // Basic credentials alone, or a certificate and key with their password, build without error;
    // each output is closed at once.
    builder("admin", "admin", null, null).build().close();
    builder(null, null, "stubs/tls/client.pem", "stubs/tls/client-key.pem").setTlsKeyPwd("changeit".toCharArray())
        .build().close();
  }

  /**
   * A null password stays null instead of becoming an empty char array, so the "no password" rows
   * really pass none.
   */
  private static OpenSearchOutput.Builder builder(String user, String pwd, String cert, String key) {
    return OpenSearchOutput.builder().setUrls("https://localhost:9200").setUserName(user)
        .setPassword(pwd != null ? pwd.toCharArray() : null).setTlsCertChainFile(cert).setTlsKeyFile(key);
  }

  private OpenSearchClientConfigurator configurator(String index) {
    OpenSearchClientConfigurator configurator = new OpenSearchClientConfigurator(logService);
    configurator.setName("os");
    configurator.setUrl(node.getUrl());
    configurator.setUserName("admin");
    configurator.setPassword("admin".toCharArray());
    configurator.setIndex(index);
    configurator.setOutIntMillis(100);
    return configurator;
  }

  /**
   * Sleeps before each read and stops after 300 tries (about 30 s). It returns the last body even
   * when the text never appears, so the caller's assertion shows what came back.
   */
  private static String await(String path, String text) throws Exception {
    String body = "";
    for (int i = 0; i < 300 && !body.contains(text); i++) {
      Thread.sleep(100);
      body = get(path);
    }
    return body;
  }

  private static String get(String path) throws Exception {
    return send(path).body();
  }

  /**
   * Sends a plain GET to the node's URL with no credentials and a new HttpClient for each call.
   */
  private static HttpResponse<String> send(String path) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(node.getUrl() + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Binding port 0 lets the system pick a free port; the socket is closed before the number is
   * returned.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
