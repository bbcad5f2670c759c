/*
 * Base for consumers that buffer incoming messages in a ByteArrayQueue and drain them on a
 * scheduled thread pool. accept only enqueues. start schedules threadCnt copies of the subclass's
 * report task plus a periodic logStat task, with one pool thread for each report task and one more
 * for statistics. logStat logs the counters and empties the queue once its content passes
 * MAX_QUEUE_SIZE bytes, or logs a rate-limited error while the queue keeps growing. The pool is
 * created once in the constructor and shut down by stop, so a start after stop is rejected by the
 * executor.
 */
package com.lanvovel.output;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractSyslogConsumer implements ISyslogConsumer {

    protected final Log log = LogFactory.getLog(getClass());

    protected static final long REPORT_INTERVAL_MILLIS = 10_000;
    /**
     * A limit on the bytes queued (contentSize), not on the number of messages; logStat checks it.
     */
    protected static final int MAX_QUEUE_SIZE = 1_000_000_000;
    protected static final int MAX_REPORT_SIZE = 4_000_000;
    /**
     * The queue's minimum size, as reported by getQueueMinSize, must exceed this before a growth
     * warning is considered.
     */
    private static final int MIN_QUEUE_SIZE_WARN = 10_000;
    /**
     * Errors about a growing queue are logged at most once per this interval.
     */
    private static final long QUEUE_WARN_INT_NANOS = TimeUnit.MINUTES.toNanos(10);

    protected final ByteArrayQueue msgQueue;
    protected final int threadCnt;
    protected final long reportIntervalMillis;
    protected final boolean json;
    protected final ScheduledExecutorService executor;
    protected volatile boolean active;
    protected volatile String name;
    private volatile long lastQueueSizeWarnNanos = 0;

    protected AbstractSyslogConsumer(ByteArrayQueue msgQueue, int threadCnt, long reportIntervalMillis, boolean json) {
        this.msgQueue = msgQueue;
        this.threadCnt = threadCnt;
        this.reportIntervalMillis = reportIntervalMillis;
        this.json = json;
        // getExecutorsCount is called from this constructor, before subclass fields are
        // initialized, so an override must not depend on them.
        this.executor = Executors.newScheduledThreadPool(getExecutorsCount(), new NonInheritableThreadLocalsFactory());
    }

    @Override
    public synchronized void start() {
        // A repeated start is ignored so tasks are not scheduled twice.
        if (active) {
            return;
        }
        schedule();
        active = true;
    }

    @Override
    public synchronized void stop() {
        // Captured before active is cleared, so final statistics are logged only for a consumer
        // that was started.
        boolean logStat = active;
        active = false;
        try {
            // dispose runs before the pool shuts down, and its failure is only logged so shutdown
            // still happens.
            dispose();
        } catch (Exception e) {
            log.warn(name + " dispose failed");
        }
        try {
            // shutdown does not interrupt a report task that is already running; the periodic
            // tasks are not run again after it.
            executor.shutdown();
            log.info(name + " is stopped");
        } catch (Exception e) {
            log.warn(name + " stop failed", e);
        }
        if (logStat) {
            if (executor.isTerminated()) {
                logStat();
            } else {
                log.debug(name + " waiting executor termination");
                // A separate thread waits up to 300 seconds so stop does not block, and it logs
                // the final statistics even if the wait times out or is interrupted.
                new Thread(() -> {
                    try {
                        boolean waitResult = executor.awaitTermination(300, TimeUnit.SECONDS);
                        log.info(name + " All tasks are stopped: " + waitResult);
                    } catch (Throwable t) {
                        log.warn(name + " executor wait termination interrupted", t);
                    }
                    logStat();
                }).start();
            }
        }
    }

    protected void dispose() {
    }

    /**
     * @return count of running threads + 1 for statistics
     */
    protected int getExecutorsCount() {
        // For example, threadCnt 3 gives a pool of 4 threads.
        return threadCnt + 1;
    }

    protected void schedule() {
        scheduleThreads(this::report);
        // The first statistics run comes 11 seconds after start, then one follows every 10
        // seconds.
        executor.scheduleAtFixedRate(this::logStat, REPORT_INTERVAL_MILLIS + 1000, REPORT_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    protected void scheduleThreads(Runnable r) {
        // Start offsets are staggered: reportIntervalMillis 1000 with 4 threads gives step 250, so
        // the tasks start at 0, 250, 500 and 750 ms. With 200 and 4 the step of 50 is raised to
        // 100. threadCnt must be positive, because zero makes this division throw
        // ArithmeticException.
        final long step = Math.max(reportIntervalMillis / threadCnt, 100); // spread load in time
        for (int i = 0; i < threadCnt; i++) {
            // Fixed delay means each task waits the full interval after its previous run finishes.
            executor.scheduleWithFixedDelay(r, step * i, reportIntervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public boolean isJson() {
        return json;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void test(ILogService logService) {
    }

    @Override
    public void accept(byte[] raw) {
        msgQueue.add(raw);
    }

    protected abstract void report();

    protected void logStat() {
        // The slope is read once so the log line and the growth check use the same value.
        final double slope = msgQueue.queueSizeSlope();
        if (log.isInfoEnabled()) {
            // Data point counters are added to the line only once some have been recorded.
            if (msgQueue.totalDataPoints() > 0) {
                log.info(String.format("%s stat: in=%d out=%d drops=%d dataPoints=%d droppedDataPoints=%d queue=%d " +
                                "queue_KB=%d slope=%.2f",
                        name, msgQueue.totalIn(), msgQueue.totalOut(), msgQueue.totalDrops(), msgQueue.totalDataPoints(),
                        msgQueue.totalDroppedDataPoints(), msgQueue.size(), msgQueue.contentSizeKB(), slope));
            } else {
                log.info(String.format("%s stat: in=%d out=%d drops=%d queue=%d queue_KB=%d slope=%.2f",
                        name, msgQueue.totalIn(), msgQueue.totalOut(), msgQueue.totalDrops(),
                        msgQueue.size(), msgQueue.contentSizeKB(), slope));
            }
        }
        // Above 1,000,000,000 bytes everything queued is discarded, and clear does not count these
        // messages as drops.
        if (msgQueue.contentSize() > MAX_QUEUE_SIZE) {
            log.error(name + " messages queue limit exceeded: " + msgQueue.contentSize());
            msgQueue.clear();
        } else if (msgQueue.getQueueMinSize() > MIN_QUEUE_SIZE_WARN && slope > 0.01) {
            final long diff = System.nanoTime() - lastQueueSizeWarnNanos;
            // A negative difference also passes, so a nanoTime below the stored value cannot
            // suppress the warning.
            if (diff >= QUEUE_WARN_INT_NANOS || diff < 0) {
                log.error(name + " messages queue size is growing: " + msgQueue.size());
                lastQueueSizeWarnNanos = System.nanoTime();
            }
        }
    }

    /**
     * Pool threads are named out-N from a counter shared by every instance, and the five-argument
     * Thread constructor with false keeps them from inheriting the creating thread's inheritable
     * thread-local values.
     */
    private static final class NonInheritableThreadLocalsFactory implements ThreadFactory {

        private static final AtomicInteger threadNum = new AtomicInteger();
        private final ThreadGroup group;

        public NonInheritableThreadLocalsFactory() {
            SecurityManager sm = System.getSecurityManager();
            // The security manager's thread group is used when one is installed, otherwise the
            // group of the thread that builds the factory.
            this.group = sm != null ? sm.getThreadGroup() : Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(group, r, "out-" + threadNum.getAndIncrement(), 0, false);
        }
    }
}
