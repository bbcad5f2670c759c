package com.lanvovel.output.opentelemetry;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.IOutputStatistics;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.ReadWriteLogRecord;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.List;

// TODO skeleton, to be written
public class SyncBatchLogRecordProcessor implements LogRecordProcessor {

    public SyncBatchLogRecordProcessor(ILogService logService, IOutputStatistics outputStat, LogRecordExporter exporter,
            int batchSize, long exportTimeoutSec) {
    }

    public void flush(List<LogRecordData> batch) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onEmit(Context context, ReadWriteLogRecord logRecord) {
        throw new UnsupportedOperationException();
    }
}
