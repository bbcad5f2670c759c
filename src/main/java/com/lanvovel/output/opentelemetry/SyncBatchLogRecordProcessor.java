/*
 * Buffers OpenTelemetry log records in a list that the caller puts into the emit Context under
 * BatchLogContext.BATCH_KEY, and exports them on the emitting thread. onEmit appends each record's
 * data, and once the list holds batchSize entries export sends a copy to the exporter, clears the
 * list and waits up to exportTimeoutSec for the outcome. Each exported list is counted in
 * outputStat as out on success or as dropped on failure. The caller must call flush when it
 * finishes with its list so that a partial batch is sent too.
 */
package com.lanvovel.output.opentelemetry;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.IOutputStatistics;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.ReadWriteLogRecord;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Log record processor without a thread of its own: records collect in the batch list of the emit
 * context (BatchLogContext) and are exported synchronously when the batch is full or flushed.
 */
public class SyncBatchLogRecordProcessor implements LogRecordProcessor {

    private final ILogService logService;
    private final IOutputStatistics outputStat;
    private final LogRecordExporter exporter;
    private final int batchSize;
    private final long exportTimeoutSec;

    public SyncBatchLogRecordProcessor(ILogService logService, IOutputStatistics outputStat, LogRecordExporter exporter,
            int batchSize, long exportTimeoutSec) {
        this.logService = logService;
        this.outputStat = outputStat;
        this.exporter = exporter;
        this.batchSize = batchSize;
        this.exportTimeoutSec = exportTimeoutSec;
    }

    /**
     * Exports what is left in the batch.
     */
    public void flush(List<LogRecordData> batch) {
        if (!batch.isEmpty()) {
            export(batch);
        }
    }

    @Override
    public void onEmit(Context context, ReadWriteLogRecord logRecord) {
        // The context must carry a list under BATCH_KEY, because the record is added to it
        // directly with no null check.
        final List<LogRecordData> batch = context.get(BatchLogContext.BATCH_KEY);
        batch.add(logRecord.toLogRecordData());
        // With a batchSize of 100 the hundredth record triggers an export, while a batchSize of 1
        // or less exports each record as soon as it is emitted.
        if (batch.size() >= batchSize) {
            export(batch);
        }
    }

    private void export(List<LogRecordData> batch) {
        final int size = batch.size();
        // The exporter gets its own copy because the shared list is cleared on the next line and
        // then refilled by later emits.
        final CompletableResultCode result = exporter.export(new ArrayList<>(batch));
        batch.clear();
        // join waits at most exportTimeoutSec, and a result that is not complete by then is not a
        // success, so its records are counted as drops.
        if (result.join(exportTimeoutSec, TimeUnit.SECONDS).isSuccess()) {
            outputStat.addOut(size);
        } else {
            outputStat.addDrops(size);
            logService.warn("Logs export failed: " + size + " log records dropped" +
                    (result.getFailureThrowable() != null ? ": " + result.getFailureThrowable() : ""));
        }
    }

    @Override
    public CompletableResultCode shutdown() {
        return exporter.shutdown();
    }
}
