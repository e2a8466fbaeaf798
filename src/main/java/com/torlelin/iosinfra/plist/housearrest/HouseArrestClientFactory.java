/*
 * Creates a HouseArrestClient for each spec and exposes, as a static method, the identifier string
 * of the house arrest service.
 */
package com.torlelin.iosinfra.plist.housearrest;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class HouseArrestClientFactory implements DeviceServiceClientFactory<HouseArrestClient> {

    public static String getServiceIdentifier() {
        return "com.apple.mobile.house_arrest";
    }

    @Override
    public HouseArrestClient create(DeviceServiceSpec serviceSpec) {
        return new HouseArrestClient(serviceSpec);
    }
}
