/*
 * Wraps a QueueWithSizeStat of raw messages and keeps atomic counters beside it: bytes currently
 * queued, messages accepted, and the sent, dropped and data point totals that senders report
 * through the IOutputStatistics methods. add and poll keep contentSize in step with the queued
 * entries. The other counters are never reset here. getStatistics takes snapshots for callers, and
 * the slope and minimum size methods pass through the wrapped queue's size statistics for
 * monitoring.
 */
package com.lanvovel.output;

import com.lanvovel.nf2sl.service.util.QueueWithSizeStat;

import java.util.concurrent.atomic.AtomicLong;

public class ByteArrayQueue implements IOutputStatistics {

    private final QueueWithSizeStat<byte[]> queue;
    private final AtomicLong contentSize;
    private final AtomicLong totalIn;
    private final AtomicLong totalDrops;
    private final AtomicLong totalOut;
    private final AtomicLong totalDataPoints;
    private final AtomicLong totalDroppedDataPoints;

    public ByteArrayQueue() {
        this.queue = new QueueWithSizeStat<>();
        this.contentSize = new AtomicLong();
        this.totalIn = new AtomicLong();
        this.totalDrops = new AtomicLong();
        this.totalOut = new AtomicLong();
        this.totalDataPoints = new AtomicLong();
        this.totalDroppedDataPoints = new AtomicLong();
    }

    public void add(byte[] data) {
        // Counters change only when offer accepts the entry; a rejected entry is counted neither
        // as in nor as a drop. They are updated after offer, so a reader can briefly see an entry
        // queued but not yet counted.
        if (queue.offer(data)) {
            totalIn.getAndIncrement();
            contentSize.getAndAdd(data.length);
        }
    }

    public byte[] poll() {
        final byte[] data = queue.poll();
        if (data != null) {
            contentSize.getAndAdd(-data.length);
        }
        return data;
    }

    public void clear() {
        // Entries are polled one by one, so contentSize stays in step with concurrent adds and
        // polls. Discarded entries are not counted as drops, and totalIn and the other counters
        // keep their values.
        while (poll() != null) {
        }
    }

    public int size() {
        return queue.size();
    }

    public long contentSize() {
        return contentSize.get();
    }

    public long contentSizeKB() {
        // Rounds to the nearest decimal kilobyte: 1499 bytes give 1 and 1500 give 2.
        return (contentSize.get() + 500) / 1_000;
    }

    @Override
    public long totalIn() {
        return totalIn.get();
    }

    @Override
    public long totalOut() {
        return totalOut.get();
    }

    @Override
    public void incrementOut() {
        totalOut.getAndIncrement();
    }

    @Override
    public void addOut(int out) {
        totalOut.getAndAdd(out);
    }

    @Override
    public long totalDrops() {
        return totalDrops.get();
    }

    @Override
    public void incrementDrops() {
        totalDrops.getAndIncrement();
    }

    @Override
    public void addDrops(int d) {
        totalDrops.getAndAdd(d);
    }

    @Override
    public long totalDataPoints() {
        return totalDataPoints.get();
    }

    @Override
    public long totalDroppedDataPoints() {
        return totalDroppedDataPoints.get();
    }

    @Override
    public void addDataPoints(int d) {
        totalDataPoints.getAndAdd(d);
    }

    @Override
    public void addDroppedDataPoints(int d) {
        totalDroppedDataPoints.getAndAdd(d);
    }

    public double queueSizeSlope() {
        return queue.sizesSlope();
    }

    public int getQueueMinSize() {
        return queue.getMinSize();
    }

    public OutputStat getStatistics(boolean withDataPoints) {
        // With false, the snapshot holds -1 for both data point fields.
        return new OutputStat(this, withDataPoints);
    }
}
