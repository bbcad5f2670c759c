/*
 * Supplies the UDP syslog server for an address and port, so an output can register its consumer
 * with it.
 */
package com.lanvovel.output;

import java.net.InetAddress;

public interface IUdpSyslogServerPool {

    UdpSyslogServer get(InetAddress address, int port);
}
