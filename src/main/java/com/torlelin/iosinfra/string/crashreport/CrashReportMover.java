/*
 * Appends a ping handler after the inherited UTF-8 decoder and holder, and gives callers a future
 * that completes once all text received so far contains "ping".
 */
package com.torlelin.iosinfra.string.crashreport;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.string.SimpleStringClient;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

// the device sends "ping" once it has moved its crash reports
public class CrashReportMover extends SimpleStringClient {

    private final PingHandler pingHandler;

    public CrashReportMover(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        pingHandler = new PingHandler();
        // Added after the holder, which then passes on any text that arrived before this handler
        // existed and removes itself.
        channel.pipeline().addLast("ping", pingHandler);
    }

    public Future<?> tryToInit() {
        return pingHandler.ping;
    }

    private class PingHandler extends SimpleChannelInboundHandler<String> {
        private final CompletableFuture<Void> ping = new CompletableFuture<>();
        private final StringBuilder received = new StringBuilder();

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) {
            // Text is accumulated because "ping" may be split across reads, e.g. "pi" then "ng";
            // later matches call complete again, which does nothing once done.
            received.append(msg);
            if (received.indexOf("ping") >= 0) {
                ping.complete(null);
            }
        }
    }
}
