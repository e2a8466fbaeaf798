/*
 * Device service client initialized with an empty handler map, so it adds no decoders or handlers
 * of its own.
 */
package com.torlelin.iosinfra.simulatelocation;

import com.google.common.collect.ImmutableMap;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

// the device sends nothing back
public class SimulateLocationClient extends DeviceServiceClient {

    public SimulateLocationClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        init(ImmutableMap.of());
    }
}
