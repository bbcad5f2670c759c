/*
 * Collects the blob output settings through setters and turns them into a
 * SyslogToAzureBlobConsumer in startConsumer. Each setter raises the inherited hasChanges flag
 * only when its value differs, so startConsumer returns the running consumer when nothing changed.
 * Otherwise it stops that consumer and builds a new one from every field together with the
 * inherited queue, thread count and report interval.
 */
package com.lanvovel.output.azure.blob;

import com.lanvovel.output.AbstractClientConfigurator;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.ISyslogConsumer;

import org.apache.commons.lang3.Strings;

/**
 * Holds the Azure Blob output settings. Setters set hasChanges only when the value really differs,
 * so startConsumer can keep the running consumer.
 */
public class AzureBlobClientConfigurator extends AbstractClientConfigurator {
	private String connectionString; // storage account connection string
	private String containerName; // container the blobs are written to
	private String blobNamePrefix;
	private String blobNameSuffix; // may be a ${field} template
	private long blockPutIntervalMillis;
	private boolean gzip;
	private boolean singleBlock;
	/**
	 * Defaults to block blobs, and json output defaults to true.
	 */
	private BlobType blobType = BlobType.BLOCK;
	private long maxBlobSize;
	private boolean json = true;

	public AzureBlobClientConfigurator(ILogService logService) {
		super(logService);
	}

	@Override
	public synchronized ISyslogConsumer startConsumer() {
		if (noChanges()) {
			if (log.isDebugEnabled()) {
				log.debug(name + " output no changes");
			}
			return consumer;
		}

		// The old consumer closes its blobs before the new one is built.
		stopConsumer();
		try {
			// The queue is built inside the try so that a failure here also runs the cleanup in
			// the catch.
			ByteArrayQueue msgQueue = configureMessagesQueue();
			consumer = SyslogToAzureBlobConsumer.builder()
					.setOutput(new AzureBlobOutput(connectionString, containerName))
					.setMsgQueue(msgQueue)
					.setLogService(logService)
					.setBlobNamePrefix(blobNamePrefix)
					.setBlobNameSuffix(blobNameSuffix)
					.setBlockPutIntervalMillis(blockPutIntervalMillis)
					.setGzip(gzip)
					.setSingleBlock(singleBlock)
					.setBlobType(blobType)
					.setMaxBlobSize(maxBlobSize)
					.setJson(json)
					.setThreadCnt(outThreads)
					.setReportIntervalMillis(outIntMillis)
					.build();

			testAndStartConsumer();
			return consumer;
		} catch (Throwable t) {
			// Stops a consumer already built, which disposes its blob upload scheduler.
			close();
			// Rethrows the original error after cleanup, so callers see the real cause.
			throw t;
		}
	}

	public void setConnectionString(String connectionString) {
		// Strings.CS.equals is case-sensitive and null-safe: setting null over null is not a
		// change.
		if (!Strings.CS.equals(connectionString, this.connectionString)) {
			hasChanges = true;
			this.connectionString = connectionString;
		}
	}

	public void setContainerName(String containerName) {
		if (!Strings.CS.equals(containerName, this.containerName)) {
			hasChanges = true;
			this.containerName = containerName;
		}
	}

	public void setBlobNamePrefix(String blobNamePrefix) {
		if (!Strings.CS.equals(blobNamePrefix, this.blobNamePrefix)) {
			hasChanges = true;
			this.blobNamePrefix = blobNamePrefix;
		}
	}

	public void setBlobNameSuffix(String blobNameSuffix) {
		if (!Strings.CS.equals(blobNameSuffix, this.blobNameSuffix)) {
			hasChanges = true;
			this.blobNameSuffix = blobNameSuffix;
		}
	}

	public void setBlockPutIntervalMillis(long blockPutIntervalMillis) {
		// Primitive values are compared directly, so repeating the current value keeps the running
		// consumer.
		if (blockPutIntervalMillis != this.blockPutIntervalMillis) {
			hasChanges = true;
			this.blockPutIntervalMillis = blockPutIntervalMillis;
		}
	}

	public void setGzip(boolean gzip) {
		if (gzip != this.gzip) {
			hasChanges = true;
			this.gzip = gzip;
		}
	}

	public void setSingleBlock(boolean singleBlock) {
		if (singleBlock != this.singleBlock) {
			hasChanges = true;
			this.singleBlock = singleBlock;
		}
	}

	/**
	 * 0 is APPEND and 1 is BLOCK, as BlobType.getById maps them.
	 */
	public void setBlobType(int blobType) {
		// The new id is compared with the current type's ordinal, while the stored value comes
		// from BlobType.getById.
		if (blobType != this.blobType.ordinal()) {
			hasChanges = true;
			this.blobType = BlobType.getById(blobType);
		}
	}

	public void setMaxBlobSize(long maxBlobSize) {
		if (maxBlobSize != this.maxBlobSize) {
			hasChanges = true;
			this.maxBlobSize = maxBlobSize;
		}
	}

	public void setJson(boolean json) {
		if (json != this.json) {
			hasChanges = true;
			this.json = json;
		}
	}
}
