package com.torlelin.iosinfra.string;

import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.string.StringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * A text service: what the device sends goes down the pipeline as strings, for handlers added after "decoder".
 */
public class SimpleStringClient extends DeviceServiceClient {

    public SimpleStringClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        init(ImmutableMap.of("decoder", new StringDecoder(StandardCharsets.UTF_8), "holder", new Holder()));
    }

    /**
     * Holds the text that arrives before a caller's handler is added after it (the device may send at once),
     * then hands it on in order.
     */
    private static class Holder extends ChannelInboundHandlerAdapter {
        private final Queue<Object> held = new ArrayDeque<>();

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            held.add(msg);
            if (held.size() == 1) {
                release(ctx);
            }
        }

        private void release(ChannelHandlerContext ctx) {
            if (ctx.pipeline().last() == this) {
                if (ctx.channel().isActive()) {
                    ctx.executor().schedule(() -> release(ctx), 10, TimeUnit.MILLISECONDS);
                }
                return;
            }
            Object msg;
            while ((msg = held.poll()) != null) {
                ctx.fireChannelRead(msg);
            }
        }
    }
}
