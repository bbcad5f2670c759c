/*
 * Drains raw messages from a byte-array queue, decodes them as UTF-8 and writes each one to a
 * BlobClient chosen by a blob name derived from the message. Clients live in a concurrent map
 * keyed by blob name and are created on demand as append or block clients. A client that throws,
 * expires, turns invalid or fills up is removed and closed asynchronously, and the message is
 * retried on a fresh client up to three times before it counts as a drop. A periodic checkClients
 * task flushes idle clients and retires stale ones, and stop closes the rest synchronously before
 * disposing the shared scheduler.
 */
package com.lanvovel.output.azure.blob;

import com.lanvovel.output.AbstractSyslogConsumer;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.StringSubstitutor;
import com.lanvovel.output.SyslogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyslogToAzureBlobConsumer extends AbstractSyslogConsumer {

	private static final Log log = LogFactory.getLog(SyslogToAzureBlobConsumer.class);

	/**
	 * build uses this when maxBlobSize is non-positive or larger than this value.
	 */
	private static final long MAX_BLOB_SIZE = 52428800000L;
	private static final long BLOCK_PUT_INTERVAL_MILLIS = 30000;
	/**
	 * Cap for the flush interval, e.g. a two-hour setting becomes 60 minutes.
	 */
	private static final long MAX_BLOCK_PUT_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(60);
	private static final int PUT_ATTEMPTS = 3;

	private final AzureBlobOutput output;
	private final long flushIntervalNanos;
	private final ClientSettings settings;
	private final String blobNameSuffix;
	private final BlobType blobType;
	private final StringSubstitutor blobNameSubstitutor;
	/**
	 * Keyed by resolved blob name; report threads and the checkClients task read and change it at
	 * the same time.
	 */
	private final Map<String, BlobClient> clientMap = new ConcurrentHashMap<>();

	private SyslogToAzureBlobConsumer(final Builder bld) {
		super(bld.msgQueue, bld.threadCnt, bld.reportIntervalMillis, bld.json);
		this.output = bld.output;
		this.flushIntervalNanos = Math.min(TimeUnit.MILLISECONDS.toNanos(bld.blockPutIntervalMillis),
				MAX_BLOCK_PUT_INTERVAL_NANOS);
		// The message queue is also passed as the statistics sink, so the out and drop counts from
		// clients land on the queue.
		this.settings = new ClientSettings(bld.msgQueue, bld.logService, bld.blobNamePrefix,
				bld.maxBlobSize, bld.gzip, bld.singleBlock, bld.threadCnt);
		this.blobNameSuffix = bld.blobNameSuffix;
		this.blobType = bld.blobType;
		this.blobNameSubstitutor = bld.blobNameSubstitutor;
	}
	
	@Override
	protected int getExecutorsCount() {
		// Reserves one more executor for the periodic checkClients task.
		return super.getExecutorsCount() + 1;
	}

	@Override
	protected void schedule() {
		super.schedule();
		// The first run comes after one full interval and then repeats every interval, e.g. every
		// 30 seconds with the default.
		executor.scheduleAtFixedRate(this::checkClients, flushIntervalNanos,
				flushIntervalNanos, TimeUnit.NANOSECONDS);
		log.info(name + " scheduled threads=" + threadCnt + 
				" report_interval_sec=" + TimeUnit.MILLISECONDS.toSeconds(reportIntervalMillis) +
				" json=" + json +
				" max_blob_size=" + settings.getMaxBlobSize() +
				" gzip=" + settings.isGzip() +
				" single_block=" + settings.isSingleBlock() + 
				" flush_interval_sec=" + TimeUnit.NANOSECONDS.toSeconds(flushIntervalNanos) +
				" blob_name=" + settings.getBlobNamePrefix() + "yyyy/MM/dd/HH/" + blobNameSuffix +
				" blob_type=" + blobType);
	}

	@Override
	public synchronized void stop() {
		try {
			super.stop();
			// Closes each client on the calling thread, waiting for its unsaved blocks, before the
			// scheduler is disposed in finally.
			this.clientMap.forEach((n, c) -> c.close());
		} finally {
			settings.dispose();
		}
	}

	@Override
	protected void dispose() {
		if (!executor.isShutdown()) {
			// Skipped once the executor is shut down, since closeAsync tasks could not run on it.
			this.clientMap.forEach((n, c) -> c.closeAsync(executor));
		}
	}

	@Override
	protected void report() {
		byte[] raw;
		// Checks active before each poll, so shutdown stops draining even with messages still
		// queued.
		while (active && (raw = msgQueue.poll()) != null) {
			final String msg = new String(raw, StandardCharsets.UTF_8);
			final String blobName = getBlobName(msg);
			boolean put = false;
			for (int i = 0; i < PUT_ATTEMPTS; i++) {
				// Each attempt asks the map again; a client closed in an earlier attempt has been
				// removed, so a new one is created.
				final BlobClient client = getClient(blobName);
				if (client == null) {
					break;
				}
				try {
					final boolean flushed = client.put(msg);
					put = true;
					// The message is already stored here; an expired or full client is only
					// retired, so later messages go to a new blob.
					if (client.expired() || client.hasToBeClosed()) {
						closeClient(client);
						break;
					}
					// A put that already flushed has reset the timer, so only idle buffers are
					// flushed here.
					if (!flushed && client.flushTimeout(flushIntervalNanos)) {
						client.flushByTimeout(flushIntervalNanos);
						if (client.hasToBeClosed()) {
							closeClient(client);
						}
					}
					break;
				} catch (AzureBlobException e) {
					if (log.isTraceEnabled()) {
						log.trace(name + " blob exception: " + e);
					}
					closeClient(client);
				} catch (Exception e) {
					log.error(name + " blob exception: " + e);
					closeClient(client);
				}
			}
			// Counted once per message, whether all attempts failed or no client was available
			// during shutdown.
			if (!put) {
				msgQueue.incrementDrops();
			}
		}
	}
	
	private void closeClient(final BlobClient client) {
		// Removes the entry only if the map still holds this very client, so a replacement created
		// by another thread stays, and only the thread that removed it schedules the close.
		if (clientMap.remove(client.getName(), client)) {
			client.closeAsync(executor);
		}
	}
	
	private BlobClient getClient(final String blobName) {
		BlobClient client = clientMap.get(blobName);
		if (client != null) {
			if (!client.isActive()) {
				closeClient(client);
			} else if (client.expired() || !client.isValid()) {
				closeClient(client);
			} else {
				return client;
			}
		}
		if (active) {
			// computeIfAbsent makes concurrent threads with the same name share one newly created
			// client.
			client = clientMap.computeIfAbsent(blobName,
				s -> blobType == BlobType.APPEND ?
					output.getAppendClient(blobName, settings) : 
					output.getBlockClient(blobName, settings));
			// Rechecked because stop may begin while the client is created; such a client is
			// retired at once instead of being used.
			if (active) {
				return client;
			} else {
				closeClient(client);
			}
		}
		return null;
	}
	
	private String getBlobName(final String msg) {
		if (blobNameSubstitutor != null) {
			Map<String, String> props;
			try {
				props = json ? 
					SyslogUtils.parseJson(blobNameSubstitutor.getVariables(), msg) :
					SyslogUtils.parseSyslog(blobNameSubstitutor.getVariables(), msg);
			}  catch (Exception e) {
				// On a parse failure the name is built from an empty map instead of dropping the
				// message.
				log.warn(name + " parse failed: " + e + "\n" + msg);
				props = Collections.emptyMap();
			}
			return blobNameSubstitutor.substitute(props);
		} else {
			return blobNameSuffix;
		}
	}
	
	private void checkClients() {
		final List<BlobClient> toBeClosed = new ArrayList<>();
		// Clients are collected first and closed after the walk over the map ends.
		clientMap.forEach((n, c) -> {
			if (!c.isActive()) {
				toBeClosed.add(c);
			} else if (c.expired() || !c.isValid()) {
				toBeClosed.add(c);
			} else {
				if (c.flushTimeout(flushIntervalNanos)) {
					// flushByTimeout checks the timeout again under the client lock, since a
					// report thread may have flushed in the meantime.
					c.flushByTimeout(flushIntervalNanos);
					if (c.hasToBeClosed()) {
						toBeClosed.add(c);
					}
				}
			}
		});
		toBeClosed.forEach(this::closeClient);
		log.info(name + " blobs_total=" + clientMap.size() +
				" blobs_closed=" + toBeClosed.size());
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private ByteArrayQueue msgQueue;
		private ILogService logService;
		private AzureBlobOutput output;
		private String blobNamePrefix;
		private String blobNameSuffix;
		private long blockPutIntervalMillis;
		private StringSubstitutor blobNameSubstitutor;
		private int threadCnt = 1;
		private long reportIntervalMillis = REPORT_INTERVAL_MILLIS;
		private boolean gzip;
		private boolean singleBlock;
		private BlobType blobType = BlobType.BLOCK;
		private long maxBlobSize;
		private boolean json = true;

		public Builder setMsgQueue(ByteArrayQueue msgQueue) {
			this.msgQueue = msgQueue;
			return this;
		}

		public Builder setLogService(ILogService logService) {
			this.logService = logService;
			return this;
		}

		public Builder setOutput(AzureBlobOutput output) {
			this.output = output;
			return this;
		}

		public Builder setBlobNamePrefix(String blobNamePrefix) {
			this.blobNamePrefix = blobNamePrefix;
			return this;
		}

		public Builder setBlobNameSuffix(String blobNameSuffix) {
			this.blobNameSuffix = blobNameSuffix;
			return this;
		}

		public Builder setBlockPutIntervalMillis(long blockPutIntervalMillis) {
			this.blockPutIntervalMillis = blockPutIntervalMillis;
			return this;
		}

		public Builder setGzip(boolean gzip) {
			this.gzip = gzip;
			return this;
		}

		public Builder setSingleBlock(boolean singleBlock) {
			this.singleBlock = singleBlock;
			return this;
		}

		public Builder setBlobType(BlobType blobType) {
			this.blobType = blobType;
			return this;
		}

		public Builder setThreadCnt(int threadCnt) {
			this.threadCnt = threadCnt;
			return this;
		}

		public Builder setReportIntervalMillis(long reportIntervalMillis) {
			this.reportIntervalMillis = reportIntervalMillis;
			return this;
		}

		public Builder setMaxBlobSize(long maxBlobSize) {
			this.maxBlobSize = maxBlobSize;
			return this;
		}

		public Builder setJson(boolean json) {
			this.json = json;
			return this;
		}

		public SyslogToAzureBlobConsumer build() {
			if (output == null) {
				throw new IllegalArgumentException("Azure Blob output not configured");
			}
			if (logService == null) {
				throw new IllegalArgumentException("LogService is required");
			}
			// A suffix is required even when names come from a substitutor, because the
			// substitutor is built from it.
			if (StringUtils.isEmpty(blobNameSuffix)) {
				throw new IllegalArgumentException("Blob name suffix is required");
			}
			if (msgQueue == null) {
				msgQueue = new ByteArrayQueue();
			}
			// Counts over 1024 are rejected; zero or negative counts become 1 below.
			if (threadCnt > 1024) {
				throw new IllegalArgumentException("Invalid output threads count: " + threadCnt);
			}
			if (blockPutIntervalMillis <= 0) {
				blockPutIntervalMillis = BLOCK_PUT_INTERVAL_MILLIS;
			}
			if (threadCnt <= 0) {
				threadCnt = 1;
			}
			if (reportIntervalMillis <= 0) {
				reportIntervalMillis = REPORT_INTERVAL_MILLIS;
			}
			if (maxBlobSize <= 0 || maxBlobSize > MAX_BLOB_SIZE) {
				maxBlobSize = MAX_BLOB_SIZE;
			}
			blobNamePrefix = StringUtils.trimToEmpty(blobNamePrefix);
			// A non-empty prefix gets a trailing slash, e.g. " logs " becomes "logs/", so the hour
			// path starts a new level; an empty prefix stays empty.
			if (blobNamePrefix.length() > 0 && blobNamePrefix.charAt(blobNamePrefix.length() - 1) != '/') {
				blobNamePrefix += '/';
			}
			blobNameSubstitutor = StringSubstitutor.build(blobNameSuffix);
			return new SyslogToAzureBlobConsumer(this);
		}
	}
}
