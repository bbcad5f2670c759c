/*
 * Collects metrics only when forceFlush runs, either directly or through flush, using the
 * registration that the SDK hands to register. The collected metrics are split into lists of at
 * most batchSize, and each list is exported synchronously, waiting up to exportTimeoutSec for the
 * outcome. For each list the data points are added to outputStat as delivered or dropped, and a
 * failure is reported through logService. Aggregation temporality and shutdown are passed through
 * to the exporter. duplicateDataPoints is only read for the debug line.
 */
package com.lanvovel.output.opentelemetry;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.IOutputStatistics;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.CollectionRegistration;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.MetricReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Metric reader without a timer: metrics are collected and exported synchronously when flush or
 * forceFlush is called.
 */
public class SyncMetricReader implements MetricReader {

    private static final Log log = LogFactory.getLog(SyncMetricReader.class);

    private final ILogService logService;
    private final IOutputStatistics outputStat;
    private final MetricExporter exporter;
    private final AtomicInteger duplicateDataPoints;
    private final int batchSize;
    private final long exportTimeoutSec;
    /**
     * Until register is called this stays a no-op registration, so an early forceFlush collects
     * nothing and reports success. It is volatile so that forceFlush on another thread sees the
     * registration.
     */
    private volatile CollectionRegistration registration = CollectionRegistration.noop();

    public SyncMetricReader(ILogService logService, IOutputStatistics outputStat, MetricExporter exporter,
            AtomicInteger duplicateDataPoints, int batchSize, long exportTimeoutSec) {
        this.logService = logService;
        this.outputStat = outputStat;
        this.exporter = exporter;
        this.duplicateDataPoints = duplicateDataPoints;
        this.batchSize = batchSize;
        this.exportTimeoutSec = exportTimeoutSec;
    }

    /**
     * Resets the caller's data points counter, then collects and exports every metric.
     */
    public void flush(AtomicInteger dataPointsCounter) {
        // The counter belongs to the caller and is zeroed before collection starts.
        dataPointsCounter.set(0);
        forceFlush();
    }

    @Override
    public void register(CollectionRegistration registration) {
        this.registration = registration;
    }

    @Override
    public synchronized CompletableResultCode forceFlush() {
        final Collection<MetricData> metrics = registration.collectAllMetrics();
        if (metrics.isEmpty()) {
            return CompletableResultCode.ofSuccess();
        }
        boolean success = true;
        // Sizing by the smaller value keeps a small collection from reserving a full batchSize of
        // capacity.
        final List<MetricData> batch = new ArrayList<>(Math.min(batchSize, metrics.size()));
        for (MetricData m : metrics) {
            batch.add(m);
            // With 250 metrics and a batchSize of 100 this exports 100 and 100 here, and the
            // remaining 50 are exported after the loop.
            if (batch.size() >= batchSize) {
                // The &= makes one failed list fail the whole flush, while the remaining lists are
                // still exported.
                success &= export(batch);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            success &= export(batch);
        }
        if (log.isDebugEnabled()) {
            log.debug("Metrics exported: " + metrics.size() + ", duplicate data points: " + duplicateDataPoints.get());
        }
        return success ? CompletableResultCode.ofSuccess() : CompletableResultCode.ofFailure();
    }

    private boolean export(List<MetricData> batch) {
        int points = 0;
        for (MetricData m : batch) {
            // Statistics are counted in data points rather than metrics: two metrics with 3 and 4
            // points count as 7.
            points += m.getData().getPoints().size();
        }
        // The exporter receives a copy because the caller clears the batch as soon as this call
        // returns.
        final CompletableResultCode result = exporter.export(new ArrayList<>(batch))
                .join(exportTimeoutSec, TimeUnit.SECONDS);
        if (result.isSuccess()) {
            outputStat.addDataPoints(points);
            return true;
        }
        // On failure or timeout, every point of the list is counted as dropped.
        outputStat.addDroppedDataPoints(points);
        logService.warn("Metrics export failed: " + batch.size() + " metrics, " + points + " data points dropped" +
                (result.getFailureThrowable() != null ? ": " + result.getFailureThrowable() : ""));
        return false;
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
