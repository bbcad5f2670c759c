package com.lanvovel.output.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.output.Await;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.ISyslogConsumer;
import com.lanvovel.output.OutputStat;
import com.lanvovel.output.RecordingLogService;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.SignalFxIngestStub;

class SignalFxClientConfiguratorTest {
	private static final String TOKEN = "sf-test-token";

	private final ILogService logService = new RecordingLogService();
	private SignalFxIngestStub stub;
	private SignalFxClientConfigurator c;

	@BeforeEach
	void start() throws Exception {
		// The output's URL has no port: ingest.local.signalfx.com maps to 127.0.0.2 in stubs/hosts.
		stub = new SignalFxIngestStub("127.0.0.2", 443, TOKEN);
		stub.start();
		// The realm "local" leads the output to the host that the hosts file maps to the stub.
		c = new SignalFxClientConfigurator(logService);
		c.setName("sf");
		c.setRealm("local");
		c.setOrgToken(TOKEN);
		c.setOutThreads(1);
		c.setOutIntMillis(100);
	}

	@AfterEach
	void stop() {
		c.close();
		stub.stop();
	}

	/**
	 * Waits until every line is counted as either out or dropped, so the returned stat is final
	 * for these lines.
	 */
	private OutputStat send(String... lines) throws InterruptedException {
		ISyslogConsumer consumer = c.startConsumer();
		for (String line : lines) {
			consumer.accept(line.getBytes(StandardCharsets.UTF_8));
		}
		Await.until(() -> c.getStat().getOut() + c.getStat().getDropped() == lines.length);
		return c.getStat();
	}

	/**
	 * Polls for up to about 30 s, then asserts the exact count, so extra points also fail; the
	 * message lists what arrived.
	 */
	private void awaitDataPoints(int n) throws InterruptedException {
		for (int i = 0; i < 300 && stub.dataPoints().size() < n; i++) {
			Thread.sleep(100);
		}
		assertEquals(n, stub.dataPoints().size(), stub.dataPoints().toString());
	}

	@Test
	void flowLineArrivesAsCountersWithDimensions() throws Exception {
		// The default setup is expected to report 1.
		assertEquals(1, c.configureDefaultConverters());
		OutputStat stat = send("nfc_id=20108 src_ip=10.0.0.1 dest_ip=Zürich bytes_in=1500 packets_in=3");
		// bytes_in and packets_in each give a point; nfc_id, src_ip and dest_ip become dimensions.
		assertEquals(2, stat.getDataPoints());
		awaitDataPoints(2);
		// Dimensions are listed in name order, and "nfo" is the source used when none is set.
		String dims = " {dest_ip=Zürich, nfc_id=20108, src_ip=10.0.0.1} nfo";
		assertEquals(Set.of("COUNTER bytes_in=1500" + dims, "COUNTER packets_in=3" + dims),
				Set.copyOf(stub.dataPoints()));
	}

	@Test
	void unusableLinesDropAndNfcIdChoosesTheConverter() throws Exception {
		assertEquals(1, c.configureDefaultConverters());
		OutputStat stat = send(
				"bytes_in=1500 packets_in=3", // no dimension
				"nfc_id=20108 src_ip=10.0.0.1 proto_name=tcp", // no metric
				// the built-in SNMP converter: exp_ip dropped, ifIndex a dimension, octets cumulative
				"nfc_id=20103 exp_ip=10.0.0.1 mgmt_ip=10.0.0.9 ifIndex=3 ifInOctets=1000");
		// Only the SNMP line is sent; the line with metrics but no dimension and the line with
		// dimensions but no metric are both dropped.
		assertEquals(1, stat.getOut());
		assertEquals(2, stat.getDropped());
		awaitDataPoints(1);
		assertEquals(List.of("CUMULATIVE_COUNTER ifInOctets=1000 {ifIndex=3, mgmt_ip=10.0.0.9, nfc_id=20103} nfo"),
				stub.dataPoints());
	}

	@Test
	void customDefaultConverterSurvivesARebuild() throws Exception {
		// The [default] stanza makes nfc_id a dimension and bytes_in a gauge and drops everything
		// else; no built-in defaults are configured here.
		c.setCustomConverters(new StringReader("[default]\nnfc_id=dimension\nbytes_in=gauge\n*=none\n"));
		send("nfc_id=20108 bytes_in=1500");
		c.setSource("rebuilt"); // a changed setting rebuilds the consumer
		c.startConsumer().accept("nfc_id=20108 bytes_in=700".getBytes(StandardCharsets.UTF_8));
		awaitDataPoints(2);
		// The second point carries the new source "rebuilt", and the custom converter still
		// applies to it.
		assertEquals(List.of("GAUGE bytes_in=1500 {nfc_id=20108} nfo", "GAUGE bytes_in=700 {nfc_id=20108} rebuilt"),
				stub.dataPoints());
	}

	@Test
	void wrongTokenLogsTheSendFailure() throws Exception {
		List<String> warnings = new CopyOnWriteArrayList<>();
		// Keeps only WARN messages. The thread-safe list is used because a different thread than
		// the test may log.
		AbstractAppender appender = new AbstractAppender("warnings", null, null, true, Property.EMPTY_ARRAY) {
			public void append(LogEvent event) {
				if (event.getLevel() == Level.WARN) {
					warnings.add(event.getMessage().getFormattedMessage());
				}
			}
		};
		appender.start();
		// The log4j core Logger is needed to attach an appender; it is removed in finally so later
		// tests are not affected.
		Logger logger = (Logger) LogManager.getLogger(SignalFxOutput.class);
		logger.addAppender(appender);
		try {
			c.setOrgToken("wrong-token");
			// send returns once the line is counted, even though the stub rejects the request, so
			// the test then waits for the warning.
			send("nfc_id=20108 src_ip=10.0.0.1 bytes_in=1500");
			for (int i = 0; i < 300 && warnings.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(warnings.get(0).startsWith("Unable to POST metrics"), warnings.toString());
			// The stub stored nothing because the token did not match.
			assertEquals(List.of(), stub.dataPoints());
		} finally {
			logger.removeAppender(appender);
		}
	}
}
