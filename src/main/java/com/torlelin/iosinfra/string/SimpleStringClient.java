package com.torlelin.iosinfra.string;

import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class SimpleStringClient extends DeviceServiceClient {

    public SimpleStringClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        init(ImmutableMap.of("decoder", new Utf8Decoder(), "holder", new Holder()));
    }

    // decodes up to the last whole UTF-8 character: an unfinished one waits for the next read
    private static class Utf8Decoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            int end = in.writerIndex();
            for (int back = 1; back <= 3 && end - back >= in.readerIndex(); back++) {
                int b = in.getByte(end - back) & 0xFF;
                if ((b & 0xC0) != 0x80) {
                    int length = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
                    if (length > back) {
                        end -= back;
                    }
                    break;
                }
            }
            if (end > in.readerIndex()) {
                out.add(in.readCharSequence(end - in.readerIndex(), StandardCharsets.UTF_8).toString());
            }
        }
    }

    // holds the text that arrives before a caller's handler is added after it (the device may send at once)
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
            boolean followed;
            // Netty links a handler added from another thread, and queues its handlerAdded, under this lock
            synchronized (ctx.pipeline()) {
                followed = ctx.pipeline().last() != this;
            }
            if (!followed) {
                if (ctx.channel().isActive()) {
                    ctx.executor().schedule(() -> release(ctx), 10, TimeUnit.MILLISECONDS);
                }
                return;
            }
            // runs after the follower's queued handlerAdded, so the text reaches it; then text goes straight to it
            ctx.executor().execute(() -> {
                Object msg;
                while ((msg = held.poll()) != null) {
                    ctx.fireChannelRead(msg);
                }
                ctx.pipeline().remove(this);
            });
        }
    }
}
