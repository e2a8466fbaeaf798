package com.torlelin.iosinfra.string.crashreport;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.string.SimpleStringClient;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * The crash report mover: the device moves its crash reports to where crash report copy serves them, then
 * sends "ping".
 */
public class CrashReportMover extends SimpleStringClient {

    private final PingHandler pingHandler;

    public CrashReportMover(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        pingHandler = new PingHandler();
        channel.pipeline().addLast("ping", pingHandler);
    }

    /**
     * Completes when the device has sent "ping"; fails if the channel closes first.
     */
    public Future<?> tryToInit() {
        return pingHandler.ping;
    }

    private class PingHandler extends SimpleChannelInboundHandler<String> {
        private final CompletableFuture<Void> ping = new CompletableFuture<>();
        private final StringBuilder received = new StringBuilder();

        PingHandler() {
            channel.closeFuture().addListener(f ->
                    ping.completeExceptionally(new IOException("Channel closed before the device sent ping")));
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) {
            received.append(msg);
            if (received.indexOf("ping") >= 0) {
                ping.complete(null);
            }
        }
    }
}
