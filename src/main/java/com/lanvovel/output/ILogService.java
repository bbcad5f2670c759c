package com.lanvovel.output;

/**
 * A client predefined logging context.
 */
public interface ILogService {

    /**
     * Passed to ISyslogConsumer.test so test results reach this context.
     */
    void info(String str);

    void warn(String str);

    void error(String str);
}
