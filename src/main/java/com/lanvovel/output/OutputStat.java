/*
 * An immutable snapshot of an output's counters, taken at construction, in which -1 marks a value
 * that was not captured. The package-private constructor copies the values from a ByteArrayQueue;
 * the public one records only the in and dropped counts.
 */
package com.lanvovel.output;

public final class OutputStat {

    private final long in;
    private final long out;
    private final long dropped;
    private final long dataPoints;
    private final long droppedDataPoints;
    private final long queueSize;
    private final long queueContentSizeKB;

    /**
     * The counters are read one after another without locking, so a snapshot can mix values from
     * slightly different moments.
     */
    OutputStat(ByteArrayQueue queue, boolean withDataPoints) {
        this.in = queue.totalIn();
        this.out = queue.totalOut();
        this.dropped = queue.totalDrops();
        if (withDataPoints) {
            this.dataPoints = queue.totalDataPoints();
            this.droppedDataPoints = queue.totalDroppedDataPoints();
        } else {
            // -1 marks data points that were not requested.
            this.dataPoints = -1;
            this.droppedDataPoints = -1;
        }
        this.queueSize = queue.size();
        this.queueContentSizeKB = queue.contentSizeKB();
    }

    /**
     * Builds a snapshot with only in and dropped counts; every other getter returns -1.
     */
    public OutputStat(long in, long dropped) {
        this.in = in;
        this.dropped = dropped;
        this.out = -1;
        this.dataPoints = -1;
        this.droppedDataPoints = -1;
        this.queueSize = -1;
        this.queueContentSizeKB = -1;
    }

    public long getIn() {
        return in;
    }

    public long getOut() {
        return out;
    }

    public long getDropped() {
        return dropped;
    }

    public long getDataPoints() {
        return dataPoints;
    }

    public long getDroppedDataPoints() {
        return droppedDataPoints;
    }

    public long getQueueSize() {
        return queueSize;
    }

    public long getQueueContentSizeKB() {
        return queueContentSizeKB;
    }
}
