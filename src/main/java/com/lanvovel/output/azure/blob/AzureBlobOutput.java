package com.lanvovel.output.azure.blob;

import com.azure.storage.blob.BlobContainerAsyncClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.specialized.AppendBlobAsyncClient;
import com.azure.storage.blob.specialized.BlockBlobAsyncClient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Writes blobs of one container. Each client writes the blob that BlobClient.buildBlobName names.
 */
public class AzureBlobOutput {

	/**
	 * 4 MiB blocks, the size BlobClient's comments work with.
	 */
	private static final int BLOCK_SIZE = 4 * 1024 * 1024;

	private final BlobContainerAsyncClient container;

	public AzureBlobOutput(final String connectionString, final String containerName) {
		this.container = new BlobServiceClientBuilder()
				.connectionString(connectionString)
				.buildAsyncClient()
				.getBlobContainerAsyncClient(containerName);
	}

	public BlobClient getAppendClient(String blobName, ClientSettings settings) {
		return new AppendClient(blobName, settings);
	}

	public BlobClient getBlockClient(String blobName, ClientSettings settings) {
		return new BlockClient(blobName, settings);
	}

	/**
	 * Appends the blocks one after another on one worker of the scheduler, so they land in the
	 * blob in flush order. The blob is created with the first block.
	 */
	private final class AppendClient extends BlobClient {

		private final AppendBlobAsyncClient blob;
		private final Scheduler.Worker worker;

		AppendClient(String name, ClientSettings settings) {
			super(container.getBlobContainerName(), name, settings, BLOCK_SIZE);
			this.blob = container.getBlobAsyncClient(buildBlobName()).getAppendBlobAsyncClient();
			this.worker = settings.getScheduler().createWorker();
		}

		@Override
		protected void putBlock(final ByteBuffer buffer, final int blockId, final long size) {
			final int msgCnt = messagesInBuffer;
			final Mono<?> append = blob.appendBlock(Flux.just(buffer), size);
			try {
				worker.schedule(() -> {
					try {
						(blockId == 0 ? blob.create().then(append) : append).block();
						onPutSuccess(msgCnt);
					} catch (Exception e) {
						onPutFail(msgCnt, getErrorMessage(e));
					}
				});
			} catch (Exception e) {
				onPutFail(msgCnt, getErrorMessage(e));
			}
		}

		@Override
		protected void dispose() {
			// queued behind the appends still pending, so they are not cancelled
			worker.schedule(worker::dispose);
		}
	}

	/**
	 * Stages the blocks as they come and commits the staged ones, in block order, once dispose has
	 * been called and no stage is pending.
	 */
	private final class BlockClient extends BlobClient {

		private final BlockBlobAsyncClient blob;
		private final Map<Integer, String> stagedBlocks = new ConcurrentSkipListMap<>();
		/**
		 * One for each pending stage and one until dispose.
		 */
		private final AtomicInteger pending = new AtomicInteger(1);

		BlockClient(String name, ClientSettings settings) {
			super(container.getBlobContainerName(), name, settings, BLOCK_SIZE);
			this.blob = container.getBlobAsyncClient(buildBlobName()).getBlockBlobAsyncClient();
		}

		@Override
		protected void putBlock(final ByteBuffer buffer, final int blockId, final long size) {
			final int msgCnt = messagesInBuffer;
			// Block ids of one blob must all have the same length.
			final String blockIdText = Base64.getEncoder().encodeToString(
					String.format("%06d", blockId).getBytes(StandardCharsets.US_ASCII));
			pending.incrementAndGet();
			blob.stageBlock(blockIdText, Flux.just(buffer), size)
					.subscribeOn(settings.getScheduler())
					.subscribe(null,
							e -> {
								release(false);
								onPutFail(msgCnt, getErrorMessage(e));
							},
							() -> {
								stagedBlocks.put(blockId, blockIdText);
								// Released before the count that close waits for, so a dispose
								// that follows does the commit and waits for it.
								release(false);
								onPutSuccess(msgCnt);
							});
		}

		@Override
		protected void dispose() {
			release(true);
		}

		/**
		 * The last release commits. Called by dispose it waits for the commit, so the blob is
		 * complete when close returns; a stage completing later commits without waiting.
		 */
		private void release(final boolean wait) {
			if (pending.decrementAndGet() != 0 || stagedBlocks.isEmpty()) {
				return;
			}
			final Mono<?> commit = blob.commitBlockList(new ArrayList<>(stagedBlocks.values()))
					.doOnError(e -> log.error(id + " commit failed: " + getErrorMessage(e)))
					.onErrorComplete();
			if (wait) {
				commit.block();
			} else {
				commit.subscribe();
			}
		}
	}
}
