package com.torlelin.iosinfra.simulatelocation;

import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

/**
 * The simulate location service takes raw bytes that a caller writes to the channel; it sends nothing back.
 */
public class SimulateLocationClient extends DeviceServiceClient {

    public SimulateLocationClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        init(ImmutableMap.of());
    }
}
