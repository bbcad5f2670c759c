/*
 * Gives the client configurator a logs collector whose queue drop limit follows the output thread
 * count. The collector and its buffered messages are kept across reconfiguration until close.
 */
package com.lanvovel.output.azure;

import com.lanvovel.output.AbstractClientConfigurator;
import com.lanvovel.output.ILogService;

public abstract class LogsCollectorAwareConfigurator extends AbstractClientConfigurator {
    protected LogsCollector logsCollector;

    public LogsCollectorAwareConfigurator(ILogService logService) {
        super(logService);
    }

    protected LogsCollector configureLogsCollector() {
        // For example, 4 output threads let a queue stay empty for 24 getLogs passes before it is
        // dropped.
        int queueMaxEmptyTimes = outThreads * 6;
        if (logsCollector == null) {
            if (log.isDebugEnabled())
                log.debug(name + " build new logs collector");
            logsCollector = new LogsCollector(queueMaxEmptyTimes);
        } else
            logsCollector = logsCollector.withQueueMaxEmptyTimes(queueMaxEmptyTimes);
        return logsCollector;
    }

    @Override
    public synchronized void close() {
        super.close();
        if (logsCollector != null) {
            logsCollector.clear();
            // Nulled so the next configureLogsCollector call builds a fresh collector.
            logsCollector = null;
        }
    }
}
