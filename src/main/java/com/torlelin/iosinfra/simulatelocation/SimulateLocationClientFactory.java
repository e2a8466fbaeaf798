/*
 * Creates a SimulateLocationClient for each spec and exposes, as a static method, the identifier
 * string of the location simulation service.
 */
package com.torlelin.iosinfra.simulatelocation;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class SimulateLocationClientFactory implements DeviceServiceClientFactory<SimulateLocationClient> {

    public static String getServiceIdentifier() {
        return "com.apple.dt.simulatelocation";
    }

    @Override
    public SimulateLocationClient create(DeviceServiceSpec serviceSpec) {
        return new SimulateLocationClient(serviceSpec);
    }
}
