/*
 * Device service client that speaks HTTP: its pipeline gets a client codec and an aggregator that
 * joins each message's parts into one full message.
 */
package com.torlelin.iosinfra.plist.device_http_client;

import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;

public class HttpClient extends DeviceServiceClient {

    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes is the largest content the aggregator will join.
     */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;

    public HttpClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        init(ImmutableMap.of("codec", new HttpClientCodec(), "aggregator", new HttpObjectAggregator(MAX_CONTENT_LENGTH)));
    }
}
