/*
 * Frames property lists as a 4-byte big-endian length followed by the plist bytes. Outgoing
 * objects are written as binary plists, and incoming bodies are parsed in whatever format
 * PropertyListParser detects.
 */
package com.torlelin.iosinfra.plist;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

public class SimpleBPlistCodec extends ByteToMessageCodec<NSObject> {

    @Override
    protected void encode(ChannelHandlerContext ctx, NSObject msg, ByteBuf out) throws Exception {
        byte[] plist = BinaryPropertyListWriter.writeToArray(msg);
        out.writeInt(plist.length).writeBytes(plist);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Waits until both the length and the whole body are readable; a prefix of 100 needs 104
        // readable bytes.
        if (in.readableBytes() < 4 || in.readableBytes() < 4 + in.getInt(in.readerIndex())) {
            return;
        }
        byte[] plist = new byte[in.readInt()];
        in.readBytes(plist);
        out.add(PropertyListParser.parse(plist));
    }
}
