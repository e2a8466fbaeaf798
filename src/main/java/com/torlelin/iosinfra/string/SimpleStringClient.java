package com.torlelin.iosinfra.string;

import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

import io.netty.handler.codec.string.StringDecoder;

import java.nio.charset.StandardCharsets;

/**
 * A text service: what the device sends goes down the pipeline as strings, for handlers added after "decoder".
 */
public class SimpleStringClient extends DeviceServiceClient {

    public SimpleStringClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        init(ImmutableMap.of("decoder", new StringDecoder(StandardCharsets.UTF_8)));
    }
}
