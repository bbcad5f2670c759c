package com.lanvovel.output;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One UdpSyslogServer per address and port, shared by the outputs listening there. A server leaves
 * the pool when its last consumer deregisters and its socket closes.
 */
public class UdpSyslogServerPool implements IUdpSyslogServerPool {

    private final Map<InetSocketAddress, UdpSyslogServer> servers = new ConcurrentHashMap<>();

    @Override
    public UdpSyslogServer get(InetAddress address, int port) {
        return servers.computeIfAbsent(new InetSocketAddress(address, port),
                a -> new UdpSyslogServer(a, servers::remove));
    }
}
