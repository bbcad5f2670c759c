// A stand-in for the SignalFx ingest endpoint (POST /v2/datapoint), for tests and local runs: HTTPS
// with stubs/tls/server.pem, checks X-SF-Token against the token it is given (401 otherwise), reads
// the protobuf upload message and prints and keeps each data point. signalfx-java 1.0.49 was seen to
// send it as Content-Type application/x-protobuf, Content-Encoding gzip, chunked.
package stubs;

import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.DataPoint;
import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.DataPointUploadMessage;
import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.Datum;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class SignalFxIngestStub extends HttpsStandIn {

    private final String token;
    private final List<String> dataPoints = new CopyOnWriteArrayList<>();

    public SignalFxIngestStub(String address, int port, String token) throws IOException {
        super("SignalFx ingest stand-in", address, port, "/v2/datapoint");
        this.token = token;
    }

    /**
     * The data points received so far, each as "TYPE metric=value {dimensions by name} source".
     */
    public List<String> dataPoints() {
        return dataPoints;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "POST expected");
                return;
            }
            if (!token.equals(ex.getRequestHeaders().getFirst("X-SF-Token"))) {
                System.out.println("401: wrong X-SF-Token");
                reply(ex, 401, "{\"code\":401,\"message\":\"Unauthorized\"}");
                return;
            }
            final DataPointUploadMessage msg;
            try (InputStream in = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) ?
                    new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
                msg = DataPointUploadMessage.parseFrom(in);
            } catch (IOException e) {
                reply(ex, 400, "Invalid data points: " + e);
                return;
            }
            final List<String> points = new ArrayList<>();
            for (DataPoint dp : msg.getDatapointsList()) {
                final TreeMap<String, String> dims = new TreeMap<>();
                dp.getDimensionsList().forEach(d -> dims.put(d.getKey(), d.getValue()));
                final Datum v = dp.getValue();
                final String s = dp.getMetricType() + " " + dp.getMetric() + "=" + (v.hasIntValue() ? v.getIntValue() :
                        v.hasDoubleValue() ? v.getDoubleValue() : v.getStrValue()) + " " + dims + " " + dp.getSource();
                System.out.println(s);
                points.add(s);
            }
            // the client takes the quoted OK as success; the points count as received once it is sent
            reply(ex, 200, "\"OK\"");
            dataPoints.addAll(points);
        }
    }

    /** Args: TOKEN [PORT (443)] [ADDRESS (127.0.0.2)]. */
    public static void main(String[] args) throws Exception {
        new SignalFxIngestStub(args.length > 2 ? args[2] : "127.0.0.2",
                args.length > 1 ? Integer.parseInt(args[1]) : 443, args[0]).start();
    }
}
