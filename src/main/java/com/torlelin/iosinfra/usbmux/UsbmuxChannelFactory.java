/*
 * Singleton that opens a channel to the endpoint named by the USBMUXD_SOCKET_ADDRESS environment
 * variable: unset or empty uses the default Unix socket, a "UNIX:" prefix names another socket
 * path, and anything else is read as host and port.
 */
package com.torlelin.iosinfra.usbmux;

import com.torlelin.iosinfra.channel.SocketChannelFactory;

import io.netty.channel.Channel;

public enum UsbmuxChannelFactory {
    INSTANCE;

    private static final String ADDRESS_VARIABLE = "USBMUXD_SOCKET_ADDRESS";
    private static final String UNIX_PREFIX = "UNIX:";
    private static final String DEFAULT_SOCKET = "/var/run/usbmuxd";

    public Channel newChannel() {
        String address = System.getenv(ADDRESS_VARIABLE);
        if (address == null || address.isEmpty()) {
            return SocketChannelFactory.getInstance().newChannelForUnixDomain(DEFAULT_SOCKET);
        }
        if (address.startsWith(UNIX_PREFIX)) {
            return SocketChannelFactory.getInstance().newChannelForUnixDomain(address.substring(UNIX_PREFIX.length()));
        }
        int colon = address.lastIndexOf(':');
        return SocketChannelFactory.getInstance().newChannel(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
    }
}
