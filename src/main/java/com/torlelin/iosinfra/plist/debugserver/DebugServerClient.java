/*
 * Exchanges US-ASCII text with the device service: incoming bytes become Strings and outgoing
 * Strings become bytes. When the channel goes inactive, the spec's handler is told.
 */
package com.torlelin.iosinfra.plist.debugserver;

import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DebugServerClient extends DeviceServiceClient {

    public DebugServerClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        // StringDecoder converts each read as it arrives, with no framing, so one String may hold
        // part of a reply or several replies.
        init(ImmutableMap.of("decoder", new StringDecoder(StandardCharsets.US_ASCII),
                "encoder", new StringEncoder(StandardCharsets.US_ASCII),
                "inactive", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        if (handler != null) {
                            // The handler gets an IOException describing the closed channel;
                            // nothing is reported when the spec has no handler.
                            callHandler(() -> handler.onChanelInactive(new IOException("debugserver channel closed")));
                        }
                        // Passes the event on so later handlers in the pipeline still see it.
                        super.channelInactive(ctx);
                    }
                }));
    }
}
