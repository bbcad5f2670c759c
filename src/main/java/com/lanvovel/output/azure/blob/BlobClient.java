/*
 * Buffers text messages for one blob, one line each and optionally gzip-compressed, and hands each
 * full buffer to a subclass as a numbered block through putBlock. put fills the buffer and flushes
 * it when full; flush is also driven by timers through flushByTimeout. Each flushed block counts
 * as unsaved until the subclass reports onPutSuccess or onPutFail. Size, block-count and
 * single-block limits set the closing flag, after which the next put throws so the caller moves to
 * a new client. close flushes the rest, waits a bounded time for unsaved blocks, then calls
 * dispose; put, flush and close all synchronize on the client.
 */
package com.lanvovel.output.azure.blob;

import com.azure.core.exception.AzureException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.output.NfoGZIPOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BlobClient implements AutoCloseable {
	
	/**
	 * Upper bound on blocks per blob; reaching it in flush sets closing.
	 */
	private static final int MAX_BLOCK_CNT = 50000;
	private static final int ZLIB_OUTPUT_SIZE = 64 * 1024;
	/**
	 * TIME_FMT gives the hour directory part of the blob path, and BLOB_TIMESTAMP_FMT gives the
	 * millisecond suffix placed after the name.
	 */
	private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/");
	private static final DateTimeFormatter BLOB_TIMESTAMP_FMT = DateTimeFormatter.ofPattern(".yyyyMMddHHmmssSSS");
	/**
	 * Shared by all instances, so ids stay distinct even for clients with the same parent and
	 * name.
	 */
	private static final AtomicInteger CLIENT_ID = new AtomicInteger();
	
	protected final Log log = LogFactory.getLog(getClass());
	protected final String id;
	private final String name;
	protected final ClientSettings settings;
	private final int maxBlockSize;
	private final int flushThreshold;
	private final ByteBuffer buffer;
	/**
	 * Created lazily on the first gzip put and dropped after each flush, so every block holds one
	 * complete gzip member; a file of concatenated gzip members decompresses as the concatenation
	 * of their contents.
	 */
	private NfoGZIPOutputStream gzipOut;
	private long uncompressedSize;
	private long blobSize;
	private int blocksCount;
	/**
	 * Messages written since the last flush; flush uses zero to skip writing an empty block.
	 */
	protected int messagesInBuffer;
	protected final AtomicLong totalMessages = new AtomicLong();
	private final AtomicLong expirationNanos;
	private final AtomicLong flushNanos;
	/**
	 * Blocks passed to putBlock and not yet reported back; also the monitor that close waits on.
	 */
	protected final AtomicLong unsavedBlocks = new AtomicLong();
	/**
	 * active turns false once closing starts, invalid turns true after a failed block write, and
	 * closing turns true once a size or count limit is hit.
	 */
	private final AtomicBoolean active = new AtomicBoolean(true);
	private final AtomicBoolean invalid = new AtomicBoolean();
	private final AtomicBoolean closing = new AtomicBoolean();
	private boolean closed = false;

	public BlobClient(String parentId, String name, ClientSettings settings, int blockSize) {
		this.id = parentId + "/" + name + "#" + CLIENT_ID.getAndIncrement();
		this.name = name;
		this.settings = settings;
		// The block size is capped at the blob limit, e.g. a 1 MiB blob limit with a 4 MiB block
		// size gives 1 MiB blocks.
		this.maxBlockSize = settings.getMaxBlobSize() < blockSize ? (int) settings.getMaxBlobSize() : blockSize;
		this.buffer = ByteBuffer.allocate(maxBlockSize);
		if (settings.isGzip()) {
			// leave room for the compressor output still pending in the deflater
			this.flushThreshold = maxBlockSize - ZLIB_OUTPUT_SIZE;
		} else {
			this.flushThreshold = maxBlockSize;
		}
		this.flushNanos = new AtomicLong(System.nanoTime());
		// expired() compares a nanoTime difference, which stays correct across wrap-around, so
		// this start value keeps the client unexpired until buildBlobName sets a real deadline.
		this.expirationNanos = new AtomicLong(System.nanoTime() + Long.MAX_VALUE);
		if (log.isTraceEnabled()) {
			log.trace(id + " new client");
		}
	}
	
	public String getName() {
		return name;
	}
	
	public int getBlocksCount() {
		return blocksCount;
	}
	
	public long getSize() {
		return blobSize;
	}
	
	public long getUncompressedSize() {
		return uncompressedSize;
	}
	
	public int getMessagesInBuffer() {
		return messagesInBuffer;
	}

	long getTotalMessages() {
		return totalMessages.get();
	}
	
	long getUnsavedBlocks() {
		return unsavedBlocks.get();
	}
	
	public boolean expired() {
		return System.nanoTime() - expirationNanos.get() > 0;
	}
	
	protected String buildBlobName() {
		final ZonedDateTime time = ZonedDateTime.now();
		final ZonedDateTime next = time.truncatedTo(ChronoUnit.HOURS).plusHours(1);
		// The deadline is the start of the next hour, e.g. a call at 10:45:30 expires 14.5 minutes
		// later, so a client writes only into one hour's directory.
		expirationNanos.set(Math.max(0, Duration.between(time, next).toNanos()) + System.nanoTime());
		return settings.getBlobNamePrefix() +
				time.format(TIME_FMT) +
				name +
				time.format(BLOB_TIMESTAMP_FMT) +
				(settings.isGzip() ? ".log.gz" : ".log");
	}
	
	/**
	 * Returns true when a block was flushed during this call; when closing is set it throws a
	 * size-exceeded exception before writing, so the caller retries on a new client.
	 */
	public synchronized boolean put(final String message) {
		if (!active.get()) {
			throw new AzureBlobClosedException(id + " client is closed");
		}
		if (invalid.get()) {
			throw new InvalidAzureBlobStateException(id + " blob state is invalid");
		}
		if (closing.get()) {
			onBlobSizeExceeded();
		}
		final byte[] data = message.getBytes(StandardCharsets.UTF_8);
		if (settings.isGzip()) {
			try {
				return putGzip(data);
			} catch (IOException e) {
				throw new NfiException(id + " put gzipped failed: " + e);
			}
		} else {
			return putUncompressed(data);
		}
	}
	
	private boolean putUncompressed(byte[] data) {
		boolean flushed = false;
		// Using <= keeps one byte for the newline: with 100 bytes left, a 99-byte message fits,
		// while a 100-byte one forces a flush first.
		if (buffer.remaining() <= data.length) {
			flush();
			// Checked after the flush so the full buffer is saved before the exception; the
			// current message is not written here.
			if (settings.isSingleBlock() || blobSize + data.length + 1 > settings.getMaxBlobSize()) {
				closing.set(true);
				onBlobSizeExceeded();
			}
			flushed = true;
		}
		buffer.put(data);
		buffer.put((byte)'\n');
		uncompressedSize += data.length + 1;
		messagesInBuffer++;
		return flushed;
	}
	
	private boolean putGzip(final byte[] data) throws IOException {
		if (gzipOut == null) {
			gzipOut = new NfoGZIPOutputStream(buffer);
		}
		gzipOut.write(data);
		gzipOut.write(new byte[] {'\n'}, 0, 1);
		uncompressedSize += data.length + 1;
		messagesInBuffer++;
		// Position counts compressed bytes already in the buffer; the threshold keeps the margin
		// set in the constructor.
		if (buffer.position() >= flushThreshold) {
			// When the blob can hold only one block, nothing is flushed here; closing makes the
			// next put throw, and close flushes what is buffered.
			if (settings.isSingleBlock() || settings.getMaxBlobSize() == maxBlockSize) {
				closing.set(true);
			} else {
				flush();
				return true;
			}
		}
		return false;
	}

	public synchronized void flush() {
		// Updated even when there is nothing to write, so an idle client's flush timer restarts.
		flushNanos.set(System.nanoTime());
		if (messagesInBuffer == 0) {
			return;
		}
		if (gzipOut != null) {
			// Finishing first writes the gzip trailer into the buffer, so the trailer is part of
			// this block.
			finishGzip();
		}
		final int size = buffer.position();
		if (size == 0) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(id + " flushing buffer idx=" + blocksCount +
					" size=" + blobSize + "+" + size +
					" unsavedBlocks=" + unsavedBlocks.get() +
					" messages=" + messagesInBuffer);
		}
		// Incremented before putBlock, so a completion reported right away cannot drive the count
		// below zero.
		unsavedBlocks.getAndIncrement();
		buffer.flip();
		// Copies the bytes into a fresh buffer, so the block passed on does not share storage with
		// buffer, which is cleared and refilled below.
		putBlock(ByteBuffer.allocate(size).put(buffer).flip(), blocksCount, size);
		blobSize += size;
		blocksCount++;
		buffer.clear();
		messagesInBuffer = 0;
		if (settings.isSingleBlock() || blocksCount >= MAX_BLOCK_CNT) {
			closing.set(true);
		}
	}
	
	protected abstract void putBlock(final ByteBuffer buffer, final int blockId, final long size);
	
	public boolean hasToBeClosed() {
		// Buffered bytes count too, so the client is retired once saved plus buffered bytes reach
		// the limit.
		return closing.get() || invalid.get() || blobSize + buffer.position() >= settings.getMaxBlobSize();
	}
	
	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		try {
			// Set before flushing so countDownUnsavedBlocks notifies the wait below.
			active.set(false);
			// uncompressedSize stays zero only if nothing was ever put, so an unused client skips
			// flushing and waiting.
			if (uncompressedSize != 0) {
				flush();
				waitSaveBlocks();
				if (log.isInfoEnabled()) {
					log.info(id + " closed size=" + blobSize +
						" uncompressedSize=" + uncompressedSize +
						" blocks=" + blocksCount +
						" totalMessages=" + totalMessages.get());
				}
				if (unsavedBlocks.get() != 0) {
					log.error(id + " closed with unsaved blocks " + unsavedBlocks);
				}
			} else if (log.isDebugEnabled()) {
				log.debug(id + " no data");
			}
		} catch (Exception e) {
			log.error(id + " close failed", e);
		} finally {
			IOUtils.closeQuietly(gzipOut);
		}
		// Runs even when flushing or waiting failed, since that exception is caught above; closed
		// is set last so repeated calls return early.
		dispose();
		closed = true;
	}
	
	protected abstract void dispose();

	public synchronized void closeAsync(ExecutorService executor) {
		if (!closed) {
			// Deactivated at once so put rejects new messages before the queued close runs; if the
			// executor rejects the task, close is not run here and only a warning is logged.
			active.set(false);
			try {
				executor.execute(this::close);
			} catch (Exception e) {
				log.warn(id + " close task rejected: " + e);
			}
		}
	}

	private void finishGzip() {
		try {
			final long length = gzipOut.getBytesRead();
			gzipOut.finish();
			if (log.isTraceEnabled()) {
				log.trace(id + " crc=" + Long.toHexString(gzipOut.getCrc()) + " length=" + length);
			}
		} catch (IOException e) {
			log.error(id + " gzip finish failed", e);
		} finally {
			IOUtils.closeQuietly(gzipOut);
			// Null makes the next gzip put start a new member in the next block.
			gzipOut = null;
		}
	}

	private void waitSaveBlocks() {
		synchronized (unsavedBlocks) {
			// The count is checked under the same lock the notifier takes, so a notification
			// cannot slip in between the check and the wait.
			if (unsavedBlocks.get() > 0) {
				// The timeout is unsaved blocks times block size divided by 100, in ms, capped at
				// 5 minutes; e.g. 2 blocks of 4194304 bytes give 83886 ms.
				final long duration = Math.min(5 * 60 * 1000, unsavedBlocks.get() * maxBlockSize / 100);
				if (log.isTraceEnabled()) {
					log.trace(id + " wait " + unsavedBlocks + " blocks to be saved " + duration + " ms");
				}
				try {
					unsavedBlocks.wait(duration);
				} catch (InterruptedException e) {
					log.debug(id + " blocks save wait interrupted");
				}
			}
		}
	}

	protected void countDownUnsavedBlocks() {
		synchronized (unsavedBlocks) {
			final long cnt = unsavedBlocks.decrementAndGet();
			// Only a deactivated client has a waiter in close, so running clients skip the
			// notification.
			if (cnt == 0 && !active.get()) {
				unsavedBlocks.notifyAll();
			}
		}
	}

	protected void onPutSuccess(final int msgCnt) {
		settings.getOutStat().addOut(msgCnt);
		totalMessages.getAndAdd(msgCnt);
		countDownUnsavedBlocks();
	}

	protected void onPutFail(final int msgCnt, String reason) {
		settings.getOutStat().addDrops(msgCnt);
		// Marking the blob invalid makes put throw and the consumer replace this client.
		invalid.set(true);
		countDownUnsavedBlocks();
		if (reason != null) {
			settings.getLogService().warn(reason);
		}
	}

	protected void setInvalid() {
		invalid.set(true);
	}

	protected boolean isValid() {
		return !invalid.get();
	}

	protected boolean isActive() {
		return active.get();
	}

	public boolean flushTimeout(final long flushIntervalNanos) {
		return System.nanoTime() - flushNanos.get() >= flushIntervalNanos;
	}

	public synchronized void flushByTimeout(final long flushIntervalNanos) {
		if (flushTimeout(flushIntervalNanos)) {
			if (log.isTraceEnabled()) {
				log.trace(id + " flush timeout");
			}
			flush();
		}
	}

	private void onBlobSizeExceeded() {
		if (settings.isSingleBlock()) {
			throw new AzureBlobSizeExceededException(id + " single block size exceeded: " + maxBlockSize);
		} else {
			throw new AzureBlobSizeExceededException(id + " blob size exceeded: " + settings.getMaxBlobSize());
		}
	}
	
	protected static String getErrorMessage(Throwable t) {
		String msg;
		if (t instanceof AzureException) {
			// When the exception message carries Message tags, only the text between them is kept;
			// otherwise the full message is used.
			msg = StringUtils.substringBetween(t.getMessage(), "<Message>", "</Message>");
			if (StringUtils.isEmpty(msg)) {
				msg = t.getMessage();
			}
		} else {
			msg = t.toString();
		}
		return msg;
	}
}
