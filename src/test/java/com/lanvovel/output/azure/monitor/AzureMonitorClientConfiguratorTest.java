package com.lanvovel.output.azure.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.output.Await;
import com.lanvovel.output.ISyslogConsumer;
import com.lanvovel.output.RecordingLogService;
import com.lanvovel.output.azure.LogsCollector;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AzureMonitorStub;

class AzureMonitorClientConfiguratorTest {
    private static final String WORKSPACE = "0a1b2c3d-0000-4000-8000-000000000001";
    private static final String KEY = "A6r4QS8Ftmez0X8wSl4aj6W47OsgEaPMSuX5/UNRP9Y=";
    /**
     * Shared by every test; it stores the received records per table name, so tests that use
     * different tables do not see each other's records.
     */
    private static AzureMonitorStub stub;

    /**
     * A new instance is made for each test, because JUnit creates one test object per method by
     * default; a successful run is expected to log nothing here.
     */
    private final RecordingLogService logService = new RecordingLogService();

    @BeforeAll
    static void startStub() throws Exception {
        // The output's URL has no port: the workspace host name maps to 127.0.0.3 in stubs/hosts.
        stub = new AzureMonitorStub("127.0.0.3", 443, KEY);
        stub.start();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /**
     * One output thread and a 100 ms interval make the output send soon after a line is accepted,
     * so the await calls in the tests end quickly.
     */
    private AzureMonitorClientConfigurator configurator(String key, String destName) {
        AzureMonitorClientConfigurator c = new AzureMonitorClientConfigurator(logService);
        c.setName("am");
        c.setWorkspaceId(WORKSPACE);
        c.setSharedKey(key);
        c.setDestinationName(destName);
        c.setOutThreads(1);
        c.setOutIntMillis(100);
        return c;
    }


    /**
     * Each JSON string is encoded as UTF-8 and handed over in its own accept call, so each string
     * is one log line.
     */
    private static void accept(ISyslogConsumer consumer, String... jsons) {
        for (String json : jsons) {
            consumer.accept(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void jsonLogsReachTheTable() throws Exception {
        AzureMonitorClientConfigurator c = configurator(KEY, "Flows");
        accept(c.startConsumer(), "{\"nfc_id\":\"20108\",\"bytes_in\":1500}", "{\"nfc_id\":\"20109\",\"city\":\"Zürich\"}");
        // Waits until the output counts both lines as sent, so the stub has stored them by the
        // time the assertion runs.
        Await.until(() -> c.getStat().getOut() == 2);
        // Both records arrive byte for byte and in order, including the non-ASCII city name.
        assertEquals(List.of("{\"nfc_id\":\"20108\",\"bytes_in\":1500}", "{\"nfc_id\":\"20109\",\"city\":\"Zürich\"}"),
                stub.records("Flows"));
        assertEquals(List.of(), logService.messages);
        c.close();
    }

    @Test
    void templateSplitsLogsIntoOneTablePerValue() throws Exception {
        // ${nfc_id} takes its value from each record: "1" gives table Flows_1 and "2" gives
        // Flows_2. Records keep their order within a table.
        AzureMonitorClientConfigurator c = configurator(KEY, "Flows_${nfc_id}");
        accept(c.startConsumer(), "{\"nfc_id\":\"1\",\"n\":1}", "{\"nfc_id\":\"2\",\"n\":2}", "{\"nfc_id\":\"1\",\"n\":3}");
        Await.until(() -> c.getStat().getOut() == 3);
        assertEquals(List.of("{\"nfc_id\":\"1\",\"n\":1}", "{\"nfc_id\":\"1\",\"n\":3}"), stub.records("Flows_1"));
        assertEquals(List.of("{\"nfc_id\":\"2\",\"n\":2}"), stub.records("Flows_2"));
        c.close();
    }

    @Test
    void collectorRebuiltWithAnotherLimitKeepsItsTotals() {
        // The line "ab" is put before the rebuild and is still polled from the rebuilt collector,
        // so queued logs carry over to it. After both polls, the log and content counts are back
        // to zero.
        LogsCollector collector = new LogsCollector(6);
        collector.put("Flows", "ab");
        LogsCollector rebuilt = collector.withQueueMaxEmptyTimes(12);
        rebuilt.put("Flows", "cde");
        LogsCollector.LogsQueue q = rebuilt.getLogs();
        assertEquals("ab", q.poll());
        assertEquals("cde", q.poll());
        assertEquals(0, rebuilt.logsSize());
        assertEquals(0, rebuilt.contentSize());
    }

    @Test
    void destinationNameRule() {
        AzureMonitorOutput output = new AzureMonitorOutput(WORKSPACE, KEY);
        // "Flows_20108" is 11 characters, so 89 more make exactly 100, which passes; the
        // 101-character name fails. Letters, digits and underscore are accepted, while hyphen,
        // space, empty and null are rejected.
        output.validateDestinationName("Flows_20108" + "x".repeat(89));
        for (String bad : new String[] { "x".repeat(101), "Flows-1", "Flows 1", "", null }) {
            assertThrows(IllegalArgumentException.class, () -> output.validateDestinationName(bad));
        }
        output.close();
        // the consumer's builder applies the rule, so a bad name stops the start
        assertThrows(IllegalArgumentException.class, () -> configurator(KEY, "Flows.${nfc_id}").startConsumer());
    }

    @Test
    void wrongKeyIsReportedAsInvalidConfiguration() throws Exception {
        // The stub rejects this key with 403. The failure comes from the background send, not from
        // startConsumer, so the test waits for the logged message.
        AzureMonitorClientConfigurator c = configurator("d3Jvbmcga2V5", "Flows");
        c.startConsumer();
        Await.until(() -> !logService.messages.isEmpty());
        assertTrue(logService.messages.get(0).startsWith("Azure Log Analytics Workspace output invalid configuration. 403 "),
                logService.messages.get(0));
        c.close();
    }
}
