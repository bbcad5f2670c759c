// Base of the HTTPS stand-ins in stubs/ (SignalFx ingest, Azure Monitor Data Collector): an HTTPS
// server with the certificate of stubs/tls/server.pem, answering one path.
package stubs;

import com.lanvovel.nf2sl.service.util.CertificateUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public abstract class HttpsStandIn {

    private final String name;
    private final HttpsServer server;

    protected HttpsStandIn(String name, String address, int port, String path) throws IOException {
        this.name = name;
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(CertificateUtils.buildSslContext(
                CertificateUtils.buildKeyManagers("stubs/tls/server.pem", "stubs/tls/server-key.pem", null), null)));
        server.createContext(path, this::handle);
    }

    public void start() {
        server.start();
        System.out.println(name + " listening at https://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    protected static void reply(HttpExchange ex, int status, String msg) throws IOException {
        final byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length > 0 ? b.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
