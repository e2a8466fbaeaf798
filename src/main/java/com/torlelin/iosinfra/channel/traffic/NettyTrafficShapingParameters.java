/*
 * Turns a system property of the form "write,read[,interval]" into limits, and builds a Netty
 * ChannelTrafficShapingHandler from them on each newHandler call.
 */
package com.torlelin.iosinfra.channel.traffic;

import io.netty.channel.ChannelHandler;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

public class NettyTrafficShapingParameters {

    private final long writeLimit;
    private final long readLimit;
    private final long checkInterval;

    private NettyTrafficShapingParameters(long writeLimit, long readLimit, long checkInterval) {
        this.writeLimit = writeLimit;
        this.readLimit = readLimit;
        this.checkInterval = checkInterval;
    }

    /**
     * Reads the system property anew; null when it is not set.
     */
    public static NettyTrafficShapingParameters parseAndUpdate(String propertyName) {
        String value = System.getProperty(propertyName);
        if (value == null || value.isBlank()) {
            return null;
        }
        // "1024, 2048" gives write 1024, read 2048 and a 1000 ms check interval. A single value
        // throws ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        String[] parts = value.split(",");
        return new NettyTrafficShapingParameters(Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()),
                parts.length > 2 ? Long.parseLong(parts[2].trim()) : 1000);
    }

    /**
     * A new handler is built each time because the traffic counters are per channel.
     */
    public ChannelHandler newHandler() {
        return new ChannelTrafficShapingHandler(writeLimit, readLimit, checkInterval);
    }
}
