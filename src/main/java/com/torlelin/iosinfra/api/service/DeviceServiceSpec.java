/*
 * Holds what a client needs to reach one device service. The device, port, SSL flag and pair
 * record are fixed at construction. The handler, executor, channel and device info are set
 * afterwards. setChannel records the spec in a static set until its channel closes, so that set
 * lists the specs whose channels are open.
 */
package com.torlelin.iosinfra.api.service;

import com.dd.plist.NSDictionary;
import com.torlelin.iosinfra.usbmux.UsbmuxDevice;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class DeviceServiceSpec {

    /**
     * A concurrent set, because entries are removed from a channel close listener on an event loop
     * thread while other threads may add to it or read it.
     */
    private static final Set<DeviceServiceSpec> specRefs = ConcurrentHashMap.newKeySet();

    private final UsbmuxDevice device;
    private final boolean ssl;
    private final int port;
    private final NSDictionary pairRecord;
    private AppleDeviceServiceHandler handler;
    private ExecutorService executorService;
    /**
     * Volatile so that a channel set on one thread is visible to threads calling getChannel.
     */
    private volatile Channel channel;
    private Map<String, String> deviceInfo;

    public DeviceServiceSpec(UsbmuxDevice device, boolean ssl, int port, NSDictionary pairRecord) {
        this.device = device;
        this.ssl = ssl;
        this.port = port;
        this.pairRecord = pairRecord;
    }

    /**
     * The specs whose channels are still open.
     */
    public static Collection<?> getSpecRefs() {
        // A read-only view over the live set, so later additions and removals show through it.
        return Collections.unmodifiableSet(specRefs);
    }

    public UsbmuxDevice getDevice() {
        return device;
    }

    public boolean isSsl() {
        return ssl;
    }

    public int getPort() {
        return port;
    }

    public NSDictionary getPairRecord() {
        return pairRecord;
    }

    public AppleDeviceServiceHandler getHandler() {
        return handler;
    }

    public void setHandler(AppleDeviceServiceHandler handler) {
        this.handler = handler;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        specRefs.add(this);
        // If the channel has already closed, Netty runs the listener at once and the spec is
        // removed again straight away.
        channel.closeFuture().addListener(f -> specRefs.remove(this));
    }

    public Map<String, String> getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public DeviceServiceSpec setDeviceInfo(Map<String, String> deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    @Override
    public String toString() {
        return "DeviceServiceSpec{device=" + device + ", port=" + port + ", ssl=" + ssl + ", channel=" + channel + "}";
    }
}
