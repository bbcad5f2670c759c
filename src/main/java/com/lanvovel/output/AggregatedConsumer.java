/*
 * Fans each accepted message out to a list of consumers, and passes start, stop and test to every
 * member in list order. With more than CONCURRENCY_THRESHOLD members, accept submits delivery to a
 * cached thread pool so the caller does not wait for the whole list; with four or fewer, it
 * delivers on the calling thread. setName is ignored, so the members keep their own names.
 */
package com.lanvovel.output;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AggregatedConsumer implements ISyslogConsumer {

    private static final int CONCURRENCY_THRESHOLD = 4;

    private final List<ISyslogConsumer> consumerList;
    private final ExecutorService executor;
    private final boolean json;

    public AggregatedConsumer(List<ISyslogConsumer> consumerList, boolean json) {
        this.consumerList = consumerList;
        this.json = json;
        // The list size is checked only here; a null executor selects synchronous delivery.
        this.executor = consumerList.size() > CONCURRENCY_THRESHOLD ? Executors.newCachedThreadPool() : null;
    }

    @Override
    public void start() {
        consumerList.forEach(ISyslogConsumer::start);
    }

    @Override
    public void stop() {
        consumerList.forEach(ISyslogConsumer::stop);
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public boolean isJson() {
        return json;
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public void test(ILogService logService) {
        consumerList.forEach(c -> c.test(logService));
    }

    @Override
    public void accept(byte[] bytes) {
        if (executor == null) {
            acceptAll(bytes);
        } else {
            // Each message becomes its own pool task, so messages may reach the consumers in a
            // different order than they arrived.
            executor.execute(() -> acceptAll(bytes));
        }
    }

    private void acceptAll(byte[] bytes) {
        for (ISyslogConsumer c : consumerList) {
            // Every consumer receives the same byte array instance.
            c.accept(bytes);
        }
    }
}
