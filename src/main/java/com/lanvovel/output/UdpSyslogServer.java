/*
 * Receives syslog datagrams on one UDP address and hands a private copy of each non-empty payload
 * to every registered consumer. The first consumer to register opens the socket and starts a
 * receiver thread. Removing the last consumer closes the socket and reports the address to the
 * onStop callback. start, stop and the consumer methods are synchronized, while the receive loop
 * reads the volatile active flag and iterates the copy-on-write consumer list without a lock.
 */
package com.lanvovel.output;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UdpSyslogServer implements ISyslogServer {
    private static final Log log = LogFactory.getLog(UdpSyslogServer.class);
    /**
     * 65535 bytes holds any UDP payload, since UDP lengths are 16-bit.
     */
    private static final int SYSLOG_MSG_LENGTH = 0xFFFF;
    /**
     * Defaults to 12 MiB (12582912 bytes). It is declared after log because getIntProperty logs
     * through that field during static initialisation.
     */
    private static final int RCV_BUF_SIZE = getIntProperty("udp.rcv.buf", 12 * 1024 * 1024);

    private final InetSocketAddress socketAddress;
    private final Consumer<InetSocketAddress> onStop;
    /**
     * Copy-on-write so run can iterate without locking while consumers register or deregister.
     */
    private final List<ISyslogConsumer> consumers = new CopyOnWriteArrayList<>();
    private DatagramSocket socket;
    private Thread thread;
    private volatile boolean active;

    public UdpSyslogServer(InetSocketAddress socketAddress, Consumer<InetSocketAddress> onStop) {
        this.socketAddress = socketAddress;
        this.onStop = onStop;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public synchronized Thread registerConsumer(ISyslogConsumer c) {
        consumers.add(c);
        // The server starts only when inactive; the current receiver thread is returned either
        // way.
        if (!active)
            start();
        return thread;
    }

    @Override
    public synchronized void deregisterConsumer(ISyslogConsumer c) {
        consumers.remove(c);
        // onStop is called only here, not when the receive loop ends by itself.
        if (consumers.isEmpty()) {
            stop();
            onStop.accept(socketAddress);
        }
    }

    @Override
    public synchronized Thread start() {
        if (socket != null)
            throw new IllegalStateException("Invalid UDP input state, socket " + socketAddress + " must be closed");
        if (consumers.isEmpty())
            throw new IllegalStateException("Empty consumers for " + socketAddress);
        try {
            socket = new DatagramSocket(socketAddress);
            socket.setReceiveBufferSize(RCV_BUF_SIZE);
            active = true;
            // The thread has no explicit group, default stack size and no inherited thread locals.
            thread = new Thread(null, this::run, "udp-srv-" + socketAddress + "-" + System.currentTimeMillis(), 0, false);
            thread.start();
            return thread;
        } catch (Throwable t) {
            stop();
            throw new RuntimeException("UDP socket " + socketAddress + " open failed: " + t, t);
        }
    }

    @Override
    public synchronized void stop() {
        // The flag is cleared before closing, so the SocketException raised in the blocked receive
        // is not logged as a warning and the loop exits.
        active = false;
        if (socket != null) {
            try {
                socket.close();
                log.info(socketAddress + " socket closed");
            } catch (Throwable e) {
                if (log.isDebugEnabled())
                    log.debug(socketAddress + " socket close failed: " + e);
            } finally {
                socket = null;
            }
        }
        consumers.clear();
        thread = null;
    }

    synchronized boolean isStopped() {
        return socket == null && consumers.isEmpty();
    }

    private void run() {
        log.info(socketAddress + " started");
        byte[] buffer = new byte[SYSLOG_MSG_LENGTH];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (active) {
            try {
                // The packet and buffer are reused, so raw is copied out before the next receive
                // overwrites the buffer.
                socket.receive(packet);
                int len = packet.getLength();
                if (len > 0) {
                    byte[] raw = new byte[len];
                    System.arraycopy(packet.getData(), packet.getOffset(), raw, 0, len);
                    for (ISyslogConsumer c: consumers)
                        c.accept(raw);
                }
            } catch (SocketTimeoutException e) {
                log.debug(socketAddress + ": timeout " + e);
            } catch (SocketException e) {
                if (active)
                    log.warn(socketAddress + " syslog socket error: " + e);
            } catch (Throwable e) {
                if (active)
                    log.warn(socketAddress + " syslog receive error", e);
            }
        }
        // The loop ends with stop, so leaving it also closes the socket and clears consumers.
        stop();
        log.info(socketAddress + " stopped");
    }

    private static int getIntProperty(String name, int defaultValue) {
        try {
            String value = System.getProperty(name);
            if (value != null) {
                // An unparsable value is logged, then the exception is swallowed and the default
                // is used, so "abc" yields 12582912.
                log.info(name + "=" + value);
                return Integer.parseInt(value);
            }
        } catch (Exception ignore) {
        }
        log.info(name + " (default)=" + defaultValue);
        return defaultValue;
    }
}
