/*
 * Counters a sender updates as messages leave a queue: messages in, sent and dropped, plus data
 * point totals, each readable as a running total.
 */
package com.lanvovel.output;

public interface IOutputStatistics {

    long totalIn();
    long totalOut();
    void incrementOut();
    void addOut(int out);

    long totalDrops();
    void incrementDrops();
    void addDrops(int drops);

    long totalDataPoints();
    void addDataPoints(int dataPoints);

    long totalDroppedDataPoints();
    void addDroppedDataPoints(int droppedDataPoints);
}
