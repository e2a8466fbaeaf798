/*
 * Creates a new SpringBoardServicesClient for each given spec and keeps no state between calls.
 */
package com.torlelin.iosinfra.plist.sbservices;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class SpringBoardServicesClientFactory implements DeviceServiceClientFactory<SpringBoardServicesClient> {

    @Override
    public SpringBoardServicesClient create(DeviceServiceSpec serviceSpec) {
        return new SpringBoardServicesClient(serviceSpec);
    }
}
