package com.lanvovel.output.azure.monitor;

/**
 * The service rejected the configuration (workspace, key or table).
 */
public class AzureMonitorLogsException extends RuntimeException {

    public AzureMonitorLogsException(String message) {
        super(message);
    }
}
