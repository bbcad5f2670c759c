/*
 * Runs AzureBlobClientConfigurator and AzureBlobOutput against an Azurite blob process that is
 * started on a free local port before the tests and destroyed after them. The first test sends
 * syslog and JSON lines through a full consumer and reads back block blobs and gzipped append
 * blobs, grouped by nfc_id. The second test writes through append and block clients directly,
 * checking that lines land in flush order and that writes to a container that does not exist are
 * counted as drops and logged. Both tests share the static LOG, container and connection string.
 */
package com.lanvovel.output.azure.blob;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.ISyslogConsumer;
import com.lanvovel.output.RecordingLogService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against Azurite (stubs/node_modules, installed by npm ci --prefix stubs).
 */
class AzureBlobClientConfiguratorTest {

	/**
	 * Shared by both tests, so the warning count in the second test also depends on the first test
	 * logging no warning about a missing container.
	 */
	private static final RecordingLogService LOG = new RecordingLogService();

	private static Process azurite;
	private static String connectionString;
	private static BlobContainerClient container;

	@BeforeAll
	static void startAzurite() throws Exception {
		final int port;
		// Opening and closing a server socket on port 0 yields a free port number for Azurite to
		// use.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		azurite = new ProcessBuilder("stubs/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1",
				"--blobPort", String.valueOf(port), "--inMemoryPersistence", "--skipApiVersionCheck",
				"--silent", "--disableTelemetry").inheritIO().start();
		// Azurite starts asynchronously, so the tests wait until its port accepts a TCP
		// connection.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// The blob endpoint points at the chosen local port, with the account path that Azurite
		// serves.
		connectionString = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey=" +
				"Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;" +
				"BlobEndpoint=http://127.0.0.1:" + port + "/devstoreaccount1;";
		// Creates the logs container once, and every blob the tests list or download is read from
		// it.
		container = new BlobServiceClientBuilder().connectionString(connectionString).buildClient()
				.createBlobContainer("logs");
	}

	@AfterAll
	static void stopAzurite() throws Exception {
		azurite.destroy();
		// Waiting for the process to exit keeps it from outliving the test run.
		azurite.waitFor();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 30 s at 100 ms steps, then fails if the condition still does not hold.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static List<BlobItem> blobs(String prefix) {
		return container.listBlobs(new ListBlobsOptions().setPrefix(prefix), null).stream().toList();
	}

	@Test
	void blockAndGzippedAppendBlobs() throws Exception {
		final AzureBlobClientConfigurator cfg = new AzureBlobClientConfigurator(LOG);
		cfg.setName("blob");
		cfg.setConnectionString(connectionString);
		cfg.setContainerName("logs");
		// The ${nfc_id} suffix sends each nfc_id to its own blob, so flows_1 and flows_2 are
		// expected.
		cfg.setBlobNameSuffix("flows_${nfc_id}");
		cfg.setBlockPutIntervalMillis(500);
		cfg.setOutThreads(1);
		cfg.setOutIntMillis(100);
		// block blobs of syslog lines, then gzipped append blobs of JSON lines
		for (boolean append : new boolean[] {false, true}) {
			final List<String> msgs = append ?
					List.of("{\"nfc_id\":\"1\",\"city\":\"Zürich\"}", "{\"nfc_id\":\"2\",\"bytes_in\":2}",
							"{\"nfc_id\":\"1\",\"bytes_in\":3}") :
					List.of("nfc_id=1 city=Zürich", "nfc_id=2 bytes_in=2", "nfc_id=1 bytes_in=3");
			final String prefix = append ? "append" : "block";
			cfg.setBlobNamePrefix(prefix);
			// Type 0 is used for the append round and type 1 for the block round, matching the
			// prefixes chosen above.
			cfg.setBlobType(append ? 0 : 1);
			cfg.setGzip(append);
			cfg.setJson(append);
			final ISyslogConsumer consumer = cfg.startConsumer();
			// Stat counts carry over between rounds, so the wait compares against the count taken
			// before this round.
			final long out = cfg.getStat().getOut();
			msgs.forEach(m -> consumer.accept(m.getBytes(UTF_8)));
			waitFor(() -> cfg.getStat().getOut() == out + msgs.size());
			// closes the blobs, which commits the block blobs
			cfg.stopConsumer();

			// Blob names are the prefix, four numeric path levels, the suffix, seventeen digits
			// and .log, with .gz added for gzip.
			final Pattern name = Pattern.compile(prefix +
					"/\\d{4}/\\d\\d/\\d\\d/\\d\\d/(flows_\\d)\\.\\d{17}\\.log" + (append ? "\\.gz" : ""));
			final Map<String, List<String>> lines = new TreeMap<>();
			for (BlobItem b : blobs(prefix + "/")) {
				final Matcher m = name.matcher(b.getName());
				assertTrue(m.matches(), b.getName());
				final byte[] data = container.getBlobClient(b.getName()).downloadContent().toBytes();
				final InputStream in = append ? new GZIPInputStream(new ByteArrayInputStream(data)) :
						new ByteArrayInputStream(data);
				// Lines are grouped by suffix, so blob order does not matter, while line order
				// within each group does.
				lines.computeIfAbsent(m.group(1), k -> new ArrayList<>()).addAll(IOUtils.readLines(in, UTF_8));
			}
			// Per nfc_id, lines keep their send order, and the UTF-8 ü survives the round trip.
			assertEquals(Map.of("flows_1", List.of(msgs.get(0), msgs.get(2)), "flows_2", List.of(msgs.get(1))),
					lines);
		}
		// Both rounds together must finish without any message being dropped.
		assertEquals(0, cfg.getStat().getDropped());
		cfg.close();
	}

	@Test
	void blocksLandInFlushOrderAndFailedOnesAreDropped() throws Exception {
		final ByteArrayQueue stat = new ByteArrayQueue();
		final ClientSettings settings = new ClientSettings(stat, LOG, "order/", 1L << 30, false, false, 2);
		final AzureBlobOutput output = new AzureBlobOutput(connectionString, "logs");
		// Each of the 30 lines is flushed on its own, so each becomes a separate write whose order
		// the download checks.
		final List<String> lines = IntStream.range(0, 30).mapToObj(i -> "line " + i).toList();
		for (BlobClient client : List.of(output.getAppendClient("append", settings),
				output.getBlockClient("block", settings))) {
			lines.forEach(l -> {
				client.put(l);
				client.flush();
			});
			client.close();
			// The blob for each client is found by its name between a slash and a dot under the
			// order/ prefix.
			final String name = blobs("order/").stream().map(BlobItem::getName)
					.filter(n -> n.contains("/" + client.getName() + ".")).findFirst().orElseThrow();
			assertEquals(lines, container.getBlobClient(name).downloadContent().toString().lines().toList());
		}
		// 60 is the 30 lines written by each of the two clients.
		assertEquals(60, stat.totalOut());

		// a container that does not exist: each block fails, its messages are dropped
		final AzureBlobOutput missing = new AzureBlobOutput(connectionString, "missing");
		for (BlobClient client : List.of(missing.getAppendClient("append", settings),
				missing.getBlockClient("block", settings))) {
			client.put("lost");
			client.flush();
		}
		// One drop is expected per client, since each client put one line.
		waitFor(() -> stat.totalDrops() == 2);
		assertEquals(2, LOG.messages.stream().filter(w -> w.contains("container does not exist")).count(), "" + LOG.messages);
		// Releases the settings after the failed writes have been counted.
		settings.dispose();
	}
}
