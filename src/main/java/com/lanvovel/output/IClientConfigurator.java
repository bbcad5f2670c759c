/*
 * The calls a bootstrapper uses to build, stop and release one syslog consumer, and to check
 * whether its settings changed since it started.
 */
package com.lanvovel.output;

public interface IClientConfigurator {

    ISyslogConsumer startConsumer();

    void stopConsumer();

    void close();

    OutputStat getStat();

    boolean noChanges();

    void setName(String name);
}
