/*
 * A stand-in for an OTLP collector, for tests and local runs: it receives OTLP metrics and logs over
 * gRPC and over HTTP/protobuf (/v1/metrics, /v1/logs) on loopback, prints each metric point, each
 * log record body and the Authorization header, and keeps them for tests. Given a certificate and
 * key, its HTTP side serves TLS, and given a CA file, it requires a client certificate signed by it.
 */
package stubs;

import com.lanvovel.nf2sl.service.util.CertificateUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceResponse;
import io.opentelemetry.proto.collector.logs.v1.LogsServiceGrpc;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse;
import io.opentelemetry.proto.collector.metrics.v1.MetricsServiceGrpc;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.logs.v1.LogRecord;
import io.opentelemetry.proto.logs.v1.ResourceLogs;
import io.opentelemetry.proto.logs.v1.ScopeLogs;
import io.opentelemetry.proto.metrics.v1.HistogramDataPoint;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.X509TrustManager;

public class OtlpReceiver {

    private static final Metadata.Key<String> AUTH_KEY = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final io.grpc.Context.Key<String> AUTH = io.grpc.Context.key("authorization");

    /** Metric points as "name=value {attributes}", log record bodies, Authorization headers ("" when none). */
    public final List<String> points = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final List<String> authorizations = new CopyOnWriteArrayList<>();

    private final Server grpcServer;
    private final HttpServer httpServer;

    /**
     * Ports 0 pick free ones. certFile and keyFile (PEM) turn TLS on for the HTTP side; clientCaFile
     * (PEM) then requires a client certificate signed by it.
     */
    public OtlpReceiver(int grpcPort, int httpPort, String certFile, String keyFile, String clientCaFile) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerInterceptor authInterceptor = new ServerInterceptor() {
            @Override
            public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, R> call, Metadata headers,
                    io.grpc.ServerCallHandler<Q, R> next) {
                return Contexts.interceptCall(io.grpc.Context.current().withValue(AUTH, headers.get(AUTH_KEY)), call, headers, next);
            }
        };
        // The gRPC side always listens in plaintext and serves only the metrics and logs services,
        // so a trace export gets UNIMPLEMENTED here, unlike an OTLP collector, which can also take
        // traces and serve TLS on gRPC.
        grpcServer = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, grpcPort))
                .addService(ServerInterceptors.intercept(new MetricsServiceGrpc.MetricsServiceImplBase() {
                    @Override
                    public void export(ExportMetricsServiceRequest req, StreamObserver<ExportMetricsServiceResponse> resp) {
                        onMetrics("grpc", AUTH.get(), req);
                        resp.onNext(ExportMetricsServiceResponse.getDefaultInstance());
                        resp.onCompleted();
                    }
                }, authInterceptor))
                .addService(ServerInterceptors.intercept(new LogsServiceGrpc.LogsServiceImplBase() {
                    @Override
                    public void export(ExportLogsServiceRequest req, StreamObserver<ExportLogsServiceResponse> resp) {
                        onLogs("grpc", AUTH.get(), req);
                        resp.onNext(ExportLogsServiceResponse.getDefaultInstance());
                        resp.onCompleted();
                    }
                }, authInterceptor))
                .build();

        InetSocketAddress httpAddress = new InetSocketAddress(loopback, httpPort);
        // TLS and the client-certificate check apply only to the HTTP server built below; the gRPC
        // server above stays plaintext even when a certificate is given.
        if (certFile != null) {
            X509TrustManager clientTrust = clientCaFile != null ? CertificateUtils.buildTrustManager(clientCaFile) : null;
            SSLContext ctx = CertificateUtils.buildSslContext(CertificateUtils.buildKeyManagers(certFile, keyFile, null),
                    clientTrust != null ? new X509TrustManager[] { clientTrust } : null);
            HttpsServer https = HttpsServer.create(httpAddress, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters sslParams = ctx.getDefaultSSLParameters();
                    sslParams.setNeedClientAuth(clientTrust != null);
                    params.setSSLParameters(sslParams);
                }
            });
            httpServer = https;
        } else {
            httpServer = HttpServer.create(httpAddress, 0);
        }
        // Only these two paths exist, so a POST to /v1/traces gets 404 here, where an OTLP
        // collector would accept it.
        httpServer.createContext("/v1/metrics", ex -> onHttp(ex, true));
        httpServer.createContext("/v1/logs", ex -> onHttp(ex, false));
    }

    public OtlpReceiver start() throws IOException {
        grpcServer.start();
        httpServer.start();
        System.out.println("OTLP receiver: gRPC at 127.0.0.1:" + getGrpcPort() + ", HTTP" +
                (httpServer instanceof HttpsServer ? "S" : "") + " at 127.0.0.1:" + getHttpPort());
        return this;
    }

    public void stop() {
        grpcServer.shutdownNow();
        httpServer.stop(0);
    }

    public int getGrpcPort() {
        return grpcServer.getPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    private void onHttp(HttpExchange ex, boolean metrics) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            // Only the exact header value gzip is decompressed; any other Content-Encoding is read
            // as if the body were not compressed.
            try (InputStream in = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] resp;
            if (metrics) {
                // The body is always parsed as protobuf whatever Content-Type says, so an
                // OTLP/HTTP JSON body fails here, while OTLP also allows JSON; a parse failure
                // propagates out of this handler and no status is sent.
                onMetrics("http", auth, ExportMetricsServiceRequest.parseFrom(body));
                resp = ExportMetricsServiceResponse.getDefaultInstance().toByteArray();
            } else {
                onLogs("http", auth, ExportLogsServiceRequest.parseFrom(body));
                resp = ExportLogsServiceResponse.getDefaultInstance().toByteArray();
            }
            ex.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            ex.sendResponseHeaders(200, resp.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp);
            }
        }
    }

    private void onMetrics(String via, String auth, ExportMetricsServiceRequest req) {
        onAuth(via + " metrics", auth);
        for (ResourceMetrics rm : req.getResourceMetricsList()) {
            for (ScopeMetrics sm : rm.getScopeMetricsList()) {
                for (Metric m : sm.getMetricsList()) {
                    // Only sums, gauges and histograms are read; summary and exponential-histogram
                    // metrics are accepted but add nothing to points, unlike a collector, which
                    // passes them on.
                    List<NumberDataPoint> numbers = m.hasSum() ? m.getSum().getDataPointsList()
                            : m.hasGauge() ? m.getGauge().getDataPointsList() : List.of();
                    for (NumberDataPoint p : numbers) {
                        onPoint(m.getName() + "=" + (p.hasAsInt() ? String.valueOf(p.getAsInt()) : String.valueOf(p.getAsDouble())),
                                p.getAttributesList());
                    }
                    if (m.hasHistogram()) {
                        for (HistogramDataPoint p : m.getHistogram().getDataPointsList()) {
                            onPoint(m.getName() + "=count:" + p.getCount() + ",sum:" + p.getSum(), p.getAttributesList());
                        }
                    }
                }
            }
        }
    }

    private void onLogs(String via, String auth, ExportLogsServiceRequest req) {
        onAuth(via + " logs", auth);
        for (ResourceLogs rl : req.getResourceLogsList()) {
            for (ScopeLogs sl : rl.getScopeLogsList()) {
                for (LogRecord r : sl.getLogRecordsList()) {
                    String body = text(r.getBody());
                    System.out.println("  log " + body);
                    logs.add(body);
                }
            }
        }
    }

    private void onAuth(String what, String auth) {
        System.out.println(what + ", Authorization: " + (auth != null ? auth : "(none)"));
        authorizations.add(auth != null ? auth : "");
    }

    private void onPoint(String point, List<KeyValue> attrs) {
        String line = point + " " + attrs.stream().map(a -> a.getKey() + "=" + text(a.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
        System.out.println("  point " + line);
        points.add(line);
    }

    private static String text(AnyValue v) {
        switch (v.getValueCase()) {
            case STRING_VALUE:
                return v.getStringValue();
            case INT_VALUE:
                return String.valueOf(v.getIntValue());
            case DOUBLE_VALUE:
                return String.valueOf(v.getDoubleValue());
            case BOOL_VALUE:
                return String.valueOf(v.getBoolValue());
            default:
                return v.toString().trim();
        }
    }

    /**
     * Arguments: [grpcPort [httpPort [certFile keyFile [clientCaFile]]]], defaults 4317 and 4318.
     */
    public static void main(String[] args) throws Exception {
        OtlpReceiver r = new OtlpReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 4317,
                args.length > 1 ? Integer.parseInt(args[1]) : 4318,
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null).start();
        Runtime.getRuntime().addShutdownHook(new Thread(r::stop));
        Thread.currentThread().join();
    }
}
