/*
 * Sends file-service requests and matches each reply to its request by packet number. Each packet
 * is a 40-byte little-endian header (MAGIC, two u64 lengths, packet number, operation) followed by
 * data, and requests carry a NUL-terminated UTF-8 path. send stores a future in pending and writes
 * the packet. The length-field decoder cuts the stream into whole packets, and AFCHandler
 * completes the future whose number the reply carries. A closed channel fails every future still
 * waiting.
 */
package com.torlelin.iosinfra.afc;

import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class AFCClient extends DeviceServiceClient {

    private static final byte[] MAGIC = "CFA6LPAA".getBytes(StandardCharsets.US_ASCII);
    /**
     * 8 magic bytes plus four u64 fields: 8 + 4 × 8 = 40.
     */
    private static final int HEADER_LENGTH = 40;

    private static final long OP_STATUS = 0x01;
    private static final long OP_DATA = 0x02;
    private static final long OP_READ_DIR = 0x03;
    private static final long OP_REMOVE_PATH = 0x08;
    private static final long OP_GET_FILE_INFO = 0x0A;
    private static final long OP_REMOVE_PATH_AND_CONTENTS = 0x22;

    /**
     * The device echoes this number at offset 24 of its reply.
     */
    private final AtomicLong packetNumber = new AtomicLong();
    /**
     * Whichever of AFCHandler, the write listener or channelInactive removes an entry first is the
     * one that completes it.
     */
    private final Map<Long, CompletableFuture<Reply>> pending = new ConcurrentHashMap<>();

    public AFCClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        // Order matters here: the decoder must run before AFCHandler. A length field of 43 at
        // offset 8 gives a frame of 8 + 8 + 43 - 16 = 43 bytes, with the header kept.
        Map<String, ChannelHandler> handlers = new LinkedHashMap<>();
        // the u64 entire length at offset 8 counts the whole packet
        handlers.put("afcFrameDecoder", new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, Integer.MAX_VALUE,
                8, 8, -16, 0, true));
        handlers.put("afcHandler", new AFCHandler());
        init(handlers);
    }

    /**
     * ".\0..\0d\0" splits into ".", ".." and "d"; the filter drops the empty names that
     * back-to-back NULs leave.
     */
    public Future<List<String>> listDirectoryFiles(String path) {
        return send(OP_READ_DIR, path).thenApply(reply -> Arrays.stream(dataOf(reply, path).split("\0"))
                .filter(name -> !name.isEmpty())
                .collect(Collectors.toList()));
    }

    public Future<AFCFileInfo> getFileInfo(String path) {
        // Keys and values alternate: "a\01\0b\02\0" gives {a=1, b=2}. A key without a value is
        // dropped by the i + 1 bound, and a repeated key keeps its last value.
        return send(OP_GET_FILE_INFO, path).thenApply(reply -> {
            String[] pairs = dataOf(reply, path).split("\0");
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                values.put(pairs[i], pairs[i + 1]);
            }
            return new AFCFileInfo(values);
        });
    }

    public Future<AFCERROR> deletePath(String path, boolean recursive) {
        // A failing status such as DIR_NOT_EMPTY becomes the future's value, not an exception.
        return send(recursive ? OP_REMOVE_PATH_AND_CONTENTS : OP_REMOVE_PATH, path).thenApply(AFCClient::statusOf);
    }

    private CompletableFuture<Reply> send(long operation, String path) {
        // For "/d" the header data is 3 bytes, so both length fields hold 43.
        byte[] headerData = (path + "\0").getBytes(StandardCharsets.UTF_8);
        long number = packetNumber.getAndIncrement();
        long length = HEADER_LENGTH + headerData.length;
        CompletableFuture<Reply> reply = new CompletableFuture<>();
        // Registered before writing, so a reply that arrives at once still finds its future.
        pending.put(number, reply);

        ByteBuf packet = channel.alloc().buffer((int) length);
        packet.writeBytes(MAGIC);
        packet.writeLongLE(length);
        packet.writeLongLE(length);
        packet.writeLongLE(number);
        packet.writeLongLE(operation);
        packet.writeBytes(headerData);
        channel.writeAndFlush(packet).addListener(write -> {
            if (!write.isSuccess() && pending.remove(number) != null) {
                reply.completeExceptionally(write.cause());
            }
        });
        return reply;
    }

    /**
     * Every non-data reply fails. statusOf rejects replies that are not status replies, and a
     * status reply throws with its error name, which get reports inside an ExecutionException.
     */
    private static String dataOf(Reply reply, String path) {
        if (reply.operation == OP_DATA) {
            return new String(reply.data, StandardCharsets.UTF_8);
        }
        AFCERROR error = statusOf(reply);
        throw new CompletionException(new IOException("AFC " + error + " (" + error.desc + ") for " + path));
    }

    private static AFCERROR statusOf(Reply reply) {
        // With fewer than 8 data bytes there is no code to read.
        if (reply.operation != OP_STATUS || reply.data.length < 8) {
            throw new CompletionException(new IOException("Unexpected AFC reply operation " + reply.operation));
        }
        return AFCERROR.fromCode(ByteBuffer.wrap(reply.data).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }

    private static final class Reply {
        private final long operation;
        private final byte[] data;

        private Reply(long operation, byte[] data) {
            this.operation = operation;
            this.data = data;
        }
    }

    private class AFCHandler extends SimpleChannelInboundHandler<ByteBuf> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf packet) {
            int start = packet.readerIndex();
            long number = packet.getLongLE(start + 24);
            long operation = packet.getLongLE(start + 32);
            // header data and payload alike are the reply's data
            byte[] data = new byte[packet.readableBytes() - HEADER_LENGTH];
            // Copied out because SimpleChannelInboundHandler releases the buffer after
            // channelRead0 returns.
            packet.getBytes(start + HEADER_LENGTH, data);

            CompletableFuture<Reply> reply = pending.remove(number);
            callHandler(() -> reply.complete(new Reply(operation, data)));
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            IOException closed = new IOException("AFC channel closed");
            // A null means another path already removed and completed that entry.
            pending.keySet().forEach(number -> {
                CompletableFuture<Reply> reply = pending.remove(number);
                if (reply != null) {
                    reply.completeExceptionally(closed);
                }
            });
            super.channelInactive(ctx);
        }
    }
}
