/*
 * An OpenTelemetry Context that answers BATCH_KEY with its own list of log records, returning the
 * same list on every lookup so callers can append to it and read it back. Lookups of any other
 * key, and every with() call, go to Context.current() rather than to this instance.
 */
package com.lanvovel.output.opentelemetry;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.ContextKey;
import io.opentelemetry.sdk.logs.data.LogRecordData;

import java.util.ArrayList;
import java.util.List;

public class BatchLogContext implements Context {

    public static final ContextKey<List<LogRecordData>> BATCH_KEY = ContextKey.named("batch-key");

    private final List<LogRecordData> batch;

    public BatchLogContext(final int maxBatchSize) {
        // Preallocated to the batch size; the list can still grow past maxBatchSize.
        this.batch = new ArrayList<>(maxBatchSize);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> V get(final ContextKey<V> key) {
        // Identity comparison, so only this exact key instance reaches the batch.
        if (key == BATCH_KEY) {
            return (V) batch;
        }
        return Context.current().get(key);
    }

    @Override
    public <V> Context with(final ContextKey<V> key, final V value) {
        return Context.current().with(key, value);
    }
}
