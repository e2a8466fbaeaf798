/*
 * Base for device service clients. It copies the channel, device, handler and executor from a
 * DeviceServiceSpec and can add traffic shaping. Subclasses install their codecs through init,
 * which adds them before turning auto-read on, so reading starts only once the handlers are in
 * place. Handler callbacks go through callHandler so that they run on the executor when the spec
 * has one.
 */
package com.torlelin.iosinfra.api.service;

import com.torlelin.iosinfra.channel.traffic.NettyTrafficShapingParameters;
import com.torlelin.iosinfra.usbmux.UsbmuxDevice;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class DeviceServiceClient implements AutoCloseable {

    protected final DeviceServiceSpec serviceSpec;
    protected final Channel channel;
    protected final UsbmuxDevice device;
    protected final AppleDeviceServiceHandler handler;
    protected final ExecutorService executorService;

    public DeviceServiceClient(DeviceServiceSpec serviceSpec) {
        this(serviceSpec, null);
    }

    /**
     * Handler and executor are copied once here, so later setter calls on the spec do not reach a
     * client that already exists.
     */
    public DeviceServiceClient(DeviceServiceSpec serviceSpec, NettyTrafficShapingParameters trafficShapingParameters) {
        this.serviceSpec = serviceSpec;
        this.channel = serviceSpec.getChannel();
        this.device = serviceSpec.getDevice();
        this.handler = serviceSpec.getHandler();
        this.executorService = serviceSpec.getExecutorService();
        if (trafficShapingParameters != null) {
            // Added during construction, before any subclass calls init, so it sits ahead of the
            // codecs that init appends later.
            channel.pipeline().addLast("trafficShaping", trafficShapingParameters.newHandler());
        }
    }

    /**
     * Adds the handlers to the pipeline in order, then lets the channel read.
     */
    protected void init(Map<String, ChannelHandler> handlers) {
        // The map's iteration order decides pipeline order; the ImmutableMap instances passed by
        // subclasses iterate in insertion order.
        handlers.forEach((name, channelHandler) -> channel.pipeline().addLast(name, channelHandler));
        channel.config().setAutoRead(true);
    }

    /**
     * Runs a call to the handler on the spec's executor service when one is set.
     */
    protected void callHandler(Runnable call) {
        if (executorService != null) {
            // The Future is discarded, so an exception thrown by the call is held in it and never
            // propagates.
            executorService.submit(call);
        } else {
            // Without an executor, the call runs on the calling thread, which for pipeline
            // callbacks is the channel's event loop.
            call.run();
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public DeviceServiceSpec getServiceSpec() {
        return serviceSpec;
    }

    @Override
    public void close() {
        // Blocks until the channel has closed, which also fires close listeners such as the one
        // DeviceServiceSpec.setChannel registers.
        channel.close().syncUninterruptibly();
    }
}
