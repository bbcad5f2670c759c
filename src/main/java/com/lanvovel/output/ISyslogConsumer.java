package com.lanvovel.output;

import java.util.function.Consumer;

/**
 * A consumer of received syslog messages.
 */
public interface ISyslogConsumer extends Consumer<byte[]> {

    /**
     * AbstractClientConfigurator calls setName, then test, then start.
     */
    void start();

    void stop();

    boolean isJson();

    void setName(String name);

    /**
     * Tests internal configuration & connectivity to remote data receiver.
     */
    void test(ILogService logService);
}
