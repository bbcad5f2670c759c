package com.lanvovel.output.opentelemetry;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.IOutputStatistics;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.export.CollectionRegistration;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.MetricReader;

import java.util.concurrent.atomic.AtomicInteger;

// TODO skeleton, to be written
public class SyncMetricReader implements MetricReader {

    private final MetricExporter exporter;

    public SyncMetricReader(ILogService logService, IOutputStatistics outputStat, MetricExporter exporter,
            AtomicInteger duplicateDataPoints, int batchSize, long exportTimeoutSec) {
        this.exporter = exporter;
    }

    public void flush(AtomicInteger dataPointsCounter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void register(CollectionRegistration registration) {
    }

    @Override
    public CompletableResultCode forceFlush() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableResultCode shutdown() {
        return exporter.shutdown();
    }

    @Override
    public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
        return exporter.getAggregationTemporality(instrumentType);
    }
}
