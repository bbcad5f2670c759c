/*
 * Buffers messages in one queue per destination name and hands out non-empty queues round robin
 * for sending. put is lock-free and resets a queue's empty count. The synchronized getLogs walks a
 * persistent iterator, counts passes that find a queue empty and drops the queue once that count
 * reaches the limit. Shared atomic totals track message count and summed string length; put raises
 * them and LogsQueue.poll lowers them.
 */
package com.lanvovel.output.azure;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LogsCollector {
    private static final Log log = LogFactory.getLog(LogsCollector.class);
    /**
     * Marks a queue that has been dropped from the map; put then retries with a fresh queue.
     */
    private static final int QUEUE_REMOVED = -1;

    private final Map<String, LogsQueue> logsByDestName = new ConcurrentHashMap<>();
    /**
     * Kept across getLogs calls so each call resumes where the previous one stopped.
     */
    private Iterator<Map.Entry<String, LogsQueue>> iter;
    private final int queueMaxEmptyTimes;
    private final AtomicLong totalSize;
    private final AtomicLong contentSize;

    public LogsCollector(int queueMaxEmptyTimes) {
        this(queueMaxEmptyTimes, new AtomicLong(), new AtomicLong());
    }

    private LogsCollector(int queueMaxEmptyTimes, AtomicLong totalSize, AtomicLong contentSize) {
        this.queueMaxEmptyTimes = queueMaxEmptyTimes;
        this.totalSize = totalSize;
        this.contentSize = contentSize;
    }

    /**
     * The new collector shares the same queue objects and the totals, which the queues' poll
     * updates; empty counts restart at zero.
     */
    public synchronized LogsCollector withQueueMaxEmptyTimes(int queueMaxEmptyTimes) {
        // An unchanged limit keeps this collector and its current counts.
        if (this.queueMaxEmptyTimes == queueMaxEmptyTimes)
            return this;
        LogsCollector c = new LogsCollector(queueMaxEmptyTimes, totalSize, contentSize);
        c.logsByDestName.putAll(logsByDestName);
        // Counts above a lower new limit would step past it without ever equalling it, so the
        // queue would never be dropped.
        c.logsByDestName.forEach((t, m) -> m.emptyTimes.set(0));
        return c;
    }

    public void put(String destName, String msg) {
        for (;;) {
            LogsQueue q = logsByDestName.get(destName);
            if (q == null)
                q = logsByDestName.computeIfAbsent(destName, k -> {
                    if (log.isDebugEnabled())
                        log.debug("New dest " + destName);
                    return new LogsQueue(destName);
                });
            int t;
            // The compare-and-set from the seen count to 0 fails if getLogs marked the queue
            // removed meanwhile, so a message never lands in a dropped queue. The outer loop then
            // fetches or creates the replacement.
            while ((t = q.emptyTimes.get()) != QUEUE_REMOVED) {
                if (q.emptyTimes.compareAndSet(t, 0)) {
                    q.queue.add(msg);
                    totalSize.getAndIncrement();
                    contentSize.getAndAdd(msg.length());
                    return;
                }
            }
        }
    }

    public synchronized LogsQueue getLogs() {
        if (iter == null)
            iter = logsByDestName.entrySet().iterator();
        String startKey = null;
        while (logsByDestName.size() > 0) {
            if (iter.hasNext()) {
                Map.Entry<String, LogsQueue> e = iter.next();
                // Meeting this call's first key again means a full cycle found every queue empty.
                if (e.getKey().equals(startKey))
                    return null;
                if (startKey == null)
                    startKey = e.getKey();
                LogsQueue q = e.getValue();
                if (q.queue.size() > 0)
                    return q;
                // With a limit of 6, six empty passes in a row raise the count to 6, which is
                // swapped for QUEUE_REMOVED. A put in between resets the count to 0 and the swap
                // fails.
                q.emptyTimes.getAndIncrement();
                if (q.emptyTimes.compareAndSet(queueMaxEmptyTimes, QUEUE_REMOVED)) {
                    iter.remove();
                    // If the start entry is removed, the next entry visited becomes the start.
                    if (startKey == e.getKey())
                        startKey = null;
                    if (log.isDebugEnabled())
                        log.debug("Delete dest " + q.destName);
                }
            } else
                iter = logsByDestName.entrySet().iterator();
        }
        return null;
    }

    public synchronized void clear() {
        logsByDestName.clear();
        contentSize.set(0L);
        totalSize.set(0L);
        log.info("Clear all");
    }

    public long logsSize() {
        return totalSize.get();
    }

    /**
     * This is the sum of String.length values, so it counts UTF-16 chars, not bytes.
     */
    public long contentSize() {
        return contentSize.get();
    }

    public long destSize() {
        return logsByDestName.size();
    }

    /**
     * The class is inner, not static, so poll updates the totals of the collector that created it;
     * withQueueMaxEmptyTimes shares those totals with its copies.
     */
    public final class LogsQueue {
        private final String destName;
        private final Queue<String> queue = new ConcurrentLinkedQueue<>();
        private final AtomicInteger emptyTimes = new AtomicInteger();

        public LogsQueue(String destName) {
            this.destName = destName;
        }

        public String getDestName() {
            return destName;
        }

        public String poll() {
            String msg = queue.poll();
            if (msg != null) {
                totalSize.getAndDecrement();
                contentSize.getAndAdd(-msg.length());
            }
            return msg;
        }
    }
}
