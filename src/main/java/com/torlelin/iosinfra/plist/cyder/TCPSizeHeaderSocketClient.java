/*
 * Frames messages with a 4-byte length prefix in both directions, and leaves handling of the
 * frames to handlers added after it or to subclasses.
 */
package com.torlelin.iosinfra.plist.cyder;

import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

public class TCPSizeHeaderSocketClient extends DeviceServiceClient {

    private static final int SIZE_HEADER_LENGTH = 4;

    public TCPSizeHeaderSocketClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        // Decoder settings: frames up to Integer.MAX_VALUE bytes, with the length at offset 0 and
        // 4 bytes long, and no adjustment. It strips the 4 prefix bytes, so frames pass on without
        // their header. The prepender writes a big-endian prefix of the same size.
        init(ImmutableMap.of(
                "decoder", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, SIZE_HEADER_LENGTH, 0, SIZE_HEADER_LENGTH),
                "encoder", new LengthFieldPrepender(SIZE_HEADER_LENGTH)));
    }
}
