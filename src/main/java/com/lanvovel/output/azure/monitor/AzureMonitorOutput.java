/*
 * Sends batches of JSON records to a Log Analytics workspace over HTTPS, signing each request with
 * HMAC-SHA256 under the decoded shared key. send joins the records into one JSON array, stamps the
 * current UTC time in RFC 1123 form, and signs the method, body length, content type, date and
 * resource path. It then posts the request and blocks until the response arrives. A 4xx status
 * raises AzureMonitorLogsException, any other status outside 200..299 raises
 * IllegalStateException, and close stops the cached thread pool the HTTP client runs on.
 */
package com.lanvovel.output.azure.monitor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Posts JSON logs to a Log Analytics workspace through the HTTP Data Collector API, each request
 * signed with the workspace shared key.
 */
public class AzureMonitorOutput implements IAzureMonitorOutput {
    private static final Log log = LogFactory.getLog(AzureMonitorOutput.class);

    private static final String RESOURCE = "/api/logs";
    private static final String CONTENT_TYPE = "application/json";
    /**
     * One to one hundred letters, digits or underscores, with nothing else allowed.
     */
    private static final Pattern DEST_NAME = Pattern.compile("[A-Za-z0-9_]{1,100}");

    private final String workspaceId;
    private final byte[] sharedKey;
    private final URI uri;
    private final ExecutorService executor;
    private final HttpClient client;

    public AzureMonitorOutput(String workspaceId, String sharedKey) {
        if (StringUtils.isEmpty(workspaceId)) {
            throw new IllegalArgumentException("Workspace id not provided");
        }
        if (StringUtils.isEmpty(sharedKey)) {
            throw new IllegalArgumentException("Shared key not provided");
        }
        this.workspaceId = workspaceId;
        // Decoded once and kept as raw bytes; the basic decoder throws IllegalArgumentException on
        // text that is not valid base64.
        this.sharedKey = Base64.getDecoder().decode(sharedKey);
        // The host name is built from the workspace id.
        this.uri = URI.create("https://" + workspaceId + ".ods.opinsights.azure.com" + RESOURCE + "?api-version=2016-04-01");
        this.executor = Executors.newCachedThreadPool();
        this.client = HttpClient.newBuilder().executor(executor).build();
        // The key is deliberately left out of the log line.
        log.info("Configured: workspace=" + workspaceId);
    }

    @Override
    public void send(String destName, List<String> jsonMessages) {
        // Records are expected to be JSON already and are only joined: {"a":1} and {"b":2} give
        // [{"a":1},{"b":2}], and an empty list gives [].
        final byte[] body = ("[" + String.join(",", jsonMessages) + "]").getBytes(StandardCharsets.UTF_8);
        final String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .header("Content-Type", CONTENT_TYPE)
                .header("Log-Type", destName)
                .header("x-ms-date", date)
                .header("Authorization", "SharedKey " + workspaceId + ":" + sign(body.length, date))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        final HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the exception, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Azure Monitor send interrupted", e);
        }
        final int status = response.statusCode();
        // Client errors are reported as a rejected configuration, apart from other failures.
        if (status >= 400 && status < 500) {
            throw new AzureMonitorLogsException(status + " " + response.body());
        } else if (status < 200 || status >= 300) {
            throw new IllegalStateException("Azure Monitor send failed: " + status + " " + response.body());
        }
    }

    private String sign(int contentLength, String date) {
        // The length is the UTF-8 byte count of the body, the same count the request sends, so the
        // signed content matches the posted content even for non-ASCII text.
        final String toSign = "POST\n" + contentLength + "\n" + CONTENT_TYPE + "\nx-ms-date:" + date + "\n" + RESOURCE;
        try {
            // A fresh Mac on each call keeps sign free of shared mutable state.
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sharedKey, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Signature failed: " + e, e);
        }
    }

    @Override
    public void validateDestinationName(String name) {
        // Null or anything outside the pattern fails before any request is made.
        if (name == null || !DEST_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid destination name: " + name +
                    " (letters, digits and underscore, at most 100 characters)");
        }
    }

    @Override
    public void close() {
        // Interrupts running tasks and stops the pool; the HTTP client built on this executor is
        // not reused afterwards.
        executor.shutdownNow();
    }
}
