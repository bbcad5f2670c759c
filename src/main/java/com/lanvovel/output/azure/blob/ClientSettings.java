/*
 * Holds immutable settings shared by every BlobClient of one consumer, plus a bounded elastic
 * Reactor scheduler that clients obtain through getScheduler. The consumer builds one instance and
 * calls dispose once its clients are closed.
 */
package com.lanvovel.output.azure.blob;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.IOutputStatistics;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public final class ClientSettings {
	
	private static final int CONCURRENCY_FACTOR = 4;
	private static final int SUBSCRIBE_QUEUE_SIZE = 1024;

	private final IOutputStatistics outStat;
	private final ILogService logService;
	private final String blobNamePrefix;
	private final long maxBlobSize;
	private final boolean gzip;
	private final boolean singleBlock;
	private final Scheduler scheduler;

	public ClientSettings(final IOutputStatistics outStat,
					final ILogService logService,
					final String blobNamePrefix,
					final long maxBlobSize,
					final boolean gzip,
					final boolean singleBlock,
					final int threadCnt) {
		this.outStat = outStat;
		this.logService = logService;
		this.blobNamePrefix = blobNamePrefix;
		this.maxBlobSize = maxBlobSize;
		this.gzip = gzip;
		this.singleBlock = singleBlock;
		// The thread cap is threadCnt times 4, e.g. 2 output threads give 8, with a queued-task
		// cap of 1024.
		this.scheduler = Schedulers.newBoundedElastic(threadCnt * CONCURRENCY_FACTOR,
			SUBSCRIBE_QUEUE_SIZE, "nfo-blob-out");
	}
	
	public IOutputStatistics getOutStat() {
		return outStat;
	}
	
	public ILogService getLogService() {
		return logService;
	}

	public String getBlobNamePrefix() {
		return blobNamePrefix;
	}

	public long getMaxBlobSize() {
		return maxBlobSize;
	}

	public boolean isGzip() {
		return gzip;
	}

	public boolean isSingleBlock() {
		return singleBlock;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Stops the scheduler's threads; the consumer's stop calls this only after closing its
	 * clients.
	 */
	public void dispose() {
		scheduler.dispose();
	}
}
