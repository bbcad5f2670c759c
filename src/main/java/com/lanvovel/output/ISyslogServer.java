package com.lanvovel.output;

/**
 * A syslog receiver that exposes received messages to registered consumers.
 */
public interface ISyslogServer {

    /**
     * OutputBootstrapper keeps the thread returned by registerConsumer; a non-null thread marks
     * its output as running.
     */
    boolean isActive();

    /**
     * Registers the given {@link ISyslogConsumer} and returns the thread serving it.
     */
    Thread registerConsumer(ISyslogConsumer consumer);

    /**
     * Removes the given consumer.
     */
    void deregisterConsumer(ISyslogConsumer consumer);

    /**
     * Starts the syslog server in a separate thread.
     */
    Thread start();

    /**
     * Stops syslog server and frees its resources.
     */
    void stop();
}
