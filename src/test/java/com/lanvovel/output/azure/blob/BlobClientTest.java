package com.lanvovel.output.azure.blob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.output.ByteArrayQueue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlobClientTest {

	// 39 characters, 40 bytes with the newline: two fit in a block of 100 bytes
	private static final String MSG = "x".repeat(39);
	private static final String BLOCK = MSG + "\n" + MSG + "\n";

	/**
	 * Records each block and reports it saved at once.
	 */
	private static final class RecordingClient extends BlobClient {
		final List<String> blocks = new ArrayList<>();

		RecordingClient(ClientSettings settings) {
			super("test", "rec", settings, 100);
		}

		@Override
		protected void putBlock(ByteBuffer buffer, int blockId, long size) {
			blocks.add(StandardCharsets.US_ASCII.decode(buffer).toString());
			onPutSuccess(messagesInBuffer);
		}

		@Override
		protected void dispose() {
		}
	}

	private static List<Boolean> putAll(BlobClient client, int count) {
		final List<Boolean> flushed = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			flushed.add(client.put(MSG));
		}
		return flushed;
	}

	@Test
	void blockFlushAndSizeLimit() {
		final ByteArrayQueue stat = new ByteArrayQueue();
		final ClientSettings settings = new ClientSettings(stat, null, "", 250, false, false, 1);
		final RecordingClient client = new RecordingClient(settings);
		// a full buffer is flushed before the message that does not fit
		assertEquals(List.of(false, false, true, false, true, false), putAll(client, 6));
		assertEquals(List.of(BLOCK, BLOCK), client.blocks);
		assertFalse(client.hasToBeClosed());
		// the next flush brings the blob to 240 bytes, the message would pass 250: refused, blob closing
		assertThrows(AzureBlobSizeExceededException.class, () -> client.put(MSG));
		assertEquals(List.of(BLOCK, BLOCK, BLOCK), client.blocks);
		assertTrue(client.hasToBeClosed());
		assertThrows(AzureBlobSizeExceededException.class, () -> client.put(MSG));
		client.close();
		assertEquals(6, stat.totalOut());
		assertThrows(AzureBlobClosedException.class, () -> client.put(MSG));
		settings.dispose();
	}

	@Test
	void singleBlock() {
		final ClientSettings settings = new ClientSettings(new ByteArrayQueue(), null, "", 1000, false, true, 1);
		// full block: flushed, then the message is refused
		final RecordingClient full = new RecordingClient(settings);
		putAll(full, 2);
		assertThrows(AzureBlobSizeExceededException.class, () -> full.put(MSG));
		assertEquals(List.of(BLOCK), full.blocks);
		// flushed by time: closing too
		final RecordingClient timed = new RecordingClient(settings);
		putAll(timed, 1);
		assertFalse(timed.hasToBeClosed());
		timed.flushByTimeout(0);
		assertTrue(timed.hasToBeClosed());
		assertThrows(AzureBlobSizeExceededException.class, () -> timed.put(MSG));
		assertEquals(List.of(MSG + "\n"), timed.blocks);
		settings.dispose();
	}
}
