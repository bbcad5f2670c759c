/*
 * Launcher of a real OpenSearch 2.19.6 node (org.opensearch:opensearch with its Netty4 transport plugin)
 * in this JVM on 127.0.0.1, for tests and local runs of the OpenSearch output. It is the real server,
 * not a stand-in; it has no security plugin, so the basic auth header the output sends is ignored.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.OpenSearchNode -Dexec.args="[HTTP_PORT [TRANSPORT_PORT]]"
 * (defaults 9200 and 9300; data lives in a temporary directory removed on stop).
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.file.PathUtils;
import org.opensearch.common.settings.Settings;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

public class OpenSearchNode implements AutoCloseable {

    private final Path home;
    private final Node node;
    private final int httpPort;

    /**
     * Starts the node; returns once it is started (a single-node cluster elects itself soon after).
     */
    public OpenSearchNode(int httpPort, int transportPort) throws Exception {
        this.httpPort = httpPort;
        this.home = Files.createTempDirectory("opensearch-node");
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", "syslog-output")
                .put("node.name", "node-1")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", transportPort)
                .put("discovery.type", "single-node")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .build();
        this.node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "node-1"),
                List.of(Netty4Plugin.class), true) {
        };
        try {
            node.start();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + httpPort;
    }

    @Override
    public void close() throws IOException {
        node.close();
        try {
            node.awaitClose(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        PathUtils.deleteDirectory(home);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        int transportPort = args.length > 1 ? Integer.parseInt(args[1]) : 9300;
        OpenSearchNode node = new OpenSearchNode(httpPort, transportPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                System.err.println("OpenSearch node close failed: " + e);
            }
        }));
        System.out.println("OpenSearch node started at " + node.getUrl() + " (Ctrl-C stops it)");
        // the node's threads are daemons: the main thread keeps the JVM alive
        Thread.currentThread().join();
    }
}
