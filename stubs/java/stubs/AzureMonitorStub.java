// A stand-in for the Log Analytics HTTP Data Collector endpoint (POST /api/logs), for tests and local
// runs: HTTPS with stubs/tls/server.pem, checks the SharedKey signature against the key it is given
// (403 when wrong), prints and keeps each record of the posted JSON array under its table (Log-Type).
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AzureMonitorStub extends HttpsStandIn {

    private final byte[] sharedKey;
    private final Map<String, List<String>> tables = new ConcurrentHashMap<>();

    public AzureMonitorStub(String address, int port, String sharedKey) throws IOException {
        super("Azure Monitor stand-in", address, port, "/api/logs");
        this.sharedKey = Base64.getDecoder().decode(sharedKey);
    }

    /** The records posted to a table so far, each as JSON text. */
    public List<String> records(String table) {
        return tables.getOrDefault(table, List.of());
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try (ex) {
            final byte[] body = ex.getRequestBody().readAllBytes();
            final String table = ex.getRequestHeaders().getFirst("Log-Type");
            final String date = ex.getRequestHeaders().getFirst("x-ms-date");
            final String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-null Log-Type is accepted here, unlike Azure Monitor, which rejects table
            // names that are longer than 100 characters or hold anything but letters, digits and
            // underscores.
            if (!"POST".equals(ex.getRequestMethod()) || table == null || date == null || auth == null) {
                reply(ex, 400, "{\"Error\":\"InvalidRequest\",\"Message\":\"POST with Log-Type, x-ms-date and Authorization expected\"}");
                return;
            }
            final String toSign = "POST\n" + body.length + "\napplication/json\nx-ms-date:" + date + "\n/api/logs";
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sharedKey, "HmacSHA256"));
            final String sig = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            final int colon = auth.lastIndexOf(':');
            // Only the signature after the last colon is compared, so the workspace ID before it
            // is never checked, unlike Azure Monitor, which ties the key to that workspace.
            if (!auth.startsWith("SharedKey ") || colon < 0 || !MessageDigest.isEqual(
                    sig.getBytes(StandardCharsets.US_ASCII), auth.substring(colon + 1).getBytes(StandardCharsets.US_ASCII))) {
                System.out.println("403 " + table + ": signature does not match the shared key");
                reply(ex, 403, "{\"Error\":\"InvalidAuthorization\",\"Message\":\"An invalid signature was given in the Authorization header\"}");
                return;
            }
            final List<String> records = tables.computeIfAbsent(table, k -> new CopyOnWriteArrayList<>());
            for (JsonElement e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                System.out.println(table + ": " + e);
                records.add(e.toString());
            }
            reply(ex, 200, "");
        } catch (Exception e) {
            reply(ex, 400, "Invalid data: " + e);
        }
    }

    /** Args: SHARED_KEY [PORT (443)] [ADDRESS (127.0.0.3)]. */
    public static void main(String[] args) throws Exception {
        new AzureMonitorStub(args.length > 2 ? args[2] : "127.0.0.3",
                args.length > 1 ? Integer.parseInt(args[1]) : 443, args[0]).start();
    }
}
