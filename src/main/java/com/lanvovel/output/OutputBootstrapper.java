/*
 * Connects a client configurator to a UDP syslog server taken from a pool. start builds a consumer
 * through the configurator, gets the server for the current address and port, and registers the
 * consumer there; the returned thread is kept as the sign that the output is running. Setters mark
 * a change only when the value differs, and start does nothing while neither this object nor the
 * configurator has changes and a thread is held. Each restart takes a new id from a process-wide
 * sequence and renames the configurator to "[id] name". close does what stop does and also closes
 * the configurator.
 */
package com.lanvovel.output;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A syslog output manager.
 */
public class OutputBootstrapper<C extends IClientConfigurator> {

    private static final Log log = LogFactory.getLog(OutputBootstrapper.class);
    private static final AtomicInteger ID_SEQUENCE = new AtomicInteger(1);

    private final C configurator;

    /**
     * Stays 0 until the first start, so the name reads "[0] name" before that.
     */
    private int id;
    private volatile String internalName;
    private volatile String name;
    private int port;
    private InetAddress address;

    // Output runtime objects
    private UdpSyslogServer server;
    private ISyslogConsumer consumer;
    private Thread thread;

    private boolean hasChanges;

    public OutputBootstrapper(String name, C configurator) {
        this.configurator = configurator;
        setName(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Sets up new output name - it is used as part of the internal name of the output.
     */
    public void setName(String name) {
        // The comparison is case-sensitive and null-safe, so setting an equal name does not reach
        // the configurator.
        if (!Strings.CS.equals(this.name, name)) {
            this.name = name;
            updateInternalName();
        }
    }

    private void updateInternalName() {
        internalName = "[" + id + "] " + name;
        configurator.setName(internalName);
    }

    public C getConfigurator() {
        return configurator;
    }

    /**
     * Starts output thread if needed.
     * If output has no changes then the running output thread is kept.
     */
    public synchronized void start(IUdpSyslogServerPool pool) {
        if (noChanges()) {
            if (log.isDebugEnabled()) {
                log.debug(internalName + ": output no changes");
            }
        } else {
            stop();
            try {
                id = ID_SEQUENCE.getAndIncrement(); // needs "stop" first to not compromise internal naming
                updateInternalName();
                consumer = configurator.startConsumer();
                // address must be set before this point, because the debug line below dereferences
                // it.
                server = pool.get(address, port);
                thread = server.registerConsumer(consumer);
                hasChanges = false; // changes are applied
                if (log.isDebugEnabled()) {
                    log.debug(internalName + ": listening at " + address.getHostAddress() + ':' + port);
                }
            } catch (Throwable t) {
                // On any failure the output is stopped and the configurator closed, discarding its
                // queue, before the error is rethrown; hasChanges stays set, so the next start
                // tries again.
                close();
                throw t;
            }
        }
    }

    public synchronized void stop() {
        boolean stopped = false;
        // thread is cleared first, so noChanges reports false even when deregistering fails.
        thread = null;
        if (server != null && consumer != null) {
            try {
                server.deregisterConsumer(consumer);
                stopped = true;
            } catch (Throwable t) {
                log.warn(internalName + ": syslog server stop failed: " + t);
            }
        }
        server = null;
        consumer = null;
        // Runs even when nothing was registered, so a consumer the configurator built is still
        // stopped.
        configurator.stopConsumer();
        if (stopped && log.isDebugEnabled()) {
            log.debug(internalName + " is stopped");
        }
    }

    public synchronized void close() {
        stop();
        configurator.close();
        if (log.isDebugEnabled()) {
            log.debug(internalName + " is closed");
        }
    }

    public boolean noChanges() {
        // A null thread means the output was never started or has been stopped.
        return !hasChanges && configurator.noChanges() && thread != null;
    }

    public void setPort(int port) {
        if (port != this.port) {
            hasChanges = true;
            this.port = port;
        }
    }

    public void setAddress(InetAddress address) {
        if (ObjectUtils.notEqual(address, this.address)) {
            hasChanges = true;
            this.address = address;
        }
    }
}
