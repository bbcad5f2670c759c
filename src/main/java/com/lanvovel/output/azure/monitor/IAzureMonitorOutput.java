package com.lanvovel.output.azure.monitor;

import java.util.List;

/**
 * Sends JSON logs to a Log Analytics table.
 */
public interface IAzureMonitorOutput extends AutoCloseable {

    /**
     * Posts the messages as one JSON array to table destName.
     *
     * @throws AzureMonitorLogsException when the service rejects the configuration
     */
    void send(String destName, List<String> jsonMessages);

    /**
     * @throws IllegalArgumentException for a name the service does not accept
     */
    void validateDestinationName(String name);

    @Override
    void close();
}
