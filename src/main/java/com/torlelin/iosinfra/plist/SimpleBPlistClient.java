/*
 * Exchanges binary plists with a device service and pairs replies with requests purely by order.
 * sendMessage queues a future and writes the message, and each plist PlistHandler receives
 * completes the oldest queued future. This holds only while the device sends exactly one reply per
 * message, in order. When the channel goes inactive, every queued future fails.
 */
package com.torlelin.iosinfra.plist;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleBPlistClient extends DeviceServiceClient {

    private static final Logger log = LoggerFactory.getLogger(SimpleBPlistClient.class);

    private final Queue<CompletableFuture<NSObject>> replies = new ConcurrentLinkedQueue<>();

    public SimpleBPlistClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        // ImmutableMap keeps insertion order, so the codec sits before the handler.
        init(ImmutableMap.of("codec", new SimpleBPlistCodec(), "handler", new PlistHandler()));
    }

    public CompletableFuture<NSObject> sendPlist(NSDictionary plist) {
        return sendMessage(plist);
    }

    /**
     * Synchronized so that queue order matches write order; otherwise two callers could receive
     * each other's replies.
     */
    public synchronized CompletableFuture<NSObject> sendMessage(Object message) {
        CompletableFuture<NSObject> reply = new CompletableFuture<>();
        replies.add(reply);
        channel.writeAndFlush(message).addListener(write -> {
            // remove returns false once onPlist or channelInactive has taken the future, so the
            // future is completed only once.
            if (!write.isSuccess() && replies.remove(reply)) {
                reply.completeExceptionally(write.cause());
            }
        });
        return reply;
    }

    /**
     * Called for each plist the device sends: it answers the oldest message still waiting.
     */
    protected void onPlist(NSObject plist) {
        // A plist with nothing waiting for it is only logged.
        CompletableFuture<NSObject> reply = replies.poll();
        if (reply != null) {
            reply.complete(plist);
        } else {
            log.warn("Unexpected plist from {}: {}", device, plist);
        }
    }

    private class PlistHandler extends SimpleChannelInboundHandler<NSObject> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, NSObject msg) {
            onPlist(msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            CompletableFuture<NSObject> reply;
            // Draining the queue keeps any caller from waiting forever after close.
            while ((reply = replies.poll()) != null) {
                reply.completeExceptionally(new IOException("Channel closed"));
            }
            super.channelInactive(ctx);
        }
    }
}
