/*
 * Holds the state a client configurator shares across restarts of one syslog consumer: a message
 * queue built lazily, the current consumer, and a dirty flag that setters raise only when a value
 * really changes. The consumer field must be assigned before testAndStartConsumer is called,
 * because that method names, tests and starts the consumer and then clears the flag. noChanges
 * stays true until a setter changes something or the consumer is stopped. stopConsumer drops only
 * the consumer and keeps the queue, while close also empties and discards the queue.
 */
package com.lanvovel.output;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractClientConfigurator implements IClientConfigurator {

    protected final Log log = LogFactory.getLog(getClass());

    protected final ILogService logService;

    protected volatile String name;

    protected int outThreads;
    protected long outIntMillis;
    protected boolean hasChanges;

    protected volatile ByteArrayQueue msgQueue;
    protected volatile ISyslogConsumer consumer;

    protected AbstractClientConfigurator(ILogService logService) {
        this.logService = logService;
    }

    /**
     * The existing queue is returned so messages still waiting survive a consumer restart; a new
     * one is built only on first use or after close has nulled the field.
     */
    protected ByteArrayQueue configureMessagesQueue() {
        if (msgQueue == null) {
            if (log.isDebugEnabled()) {
                log.debug(name + " build new messages queue");
            }
            msgQueue = new ByteArrayQueue();
        }
        return msgQueue;
    }

    /**
     * If test throws, start is skipped and hasChanges stays set, so noChanges keeps returning
     * false.
     */
    protected void testAndStartConsumer() {
        consumer.setName(name);
        consumer.test(logService);
        consumer.start();
        hasChanges = false;
    }

    @Override
    public synchronized void stopConsumer() {
        if (consumer != null) {
            try {
                consumer.stop();
            } catch (Throwable t) {
                log.warn(name + " consumer stop failed: " + t);
            } finally {
                // The field is cleared even when stop throws, so noChanges reports false
                // afterwards.
                consumer = null;
            }
        }
    }

    @Override
    public synchronized void close() {
        stopConsumer();
        if (msgQueue != null) {
            msgQueue.clear();
            msgQueue = null;
        }
    }

    @Override
    public OutputStat getStat() {
        // The volatile field is read once so a concurrent close cannot null it between the check
        // and the call.
        ByteArrayQueue q = msgQueue;
        return q != null ? q.getStatistics(false) : null;
    }

    @Override
    public boolean noChanges() {
        return !hasChanges && consumer != null;
    }

    @Override
    public synchronized void setName(String name) {
        this.name = name;
        if (consumer != null) {
            consumer.setName(name);
        }
    }

    public void setOutThreads(int outThreads) {
        if (outThreads != this.outThreads) {
            hasChanges = true;
            this.outThreads = outThreads;
        }
    }

    public void setOutIntMillis(long outIntMillis) {
        if (outIntMillis != this.outIntMillis) {
            hasChanges = true;
            this.outIntMillis = outIntMillis;
        }
    }
}
