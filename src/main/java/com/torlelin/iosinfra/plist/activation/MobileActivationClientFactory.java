/*
 * Creates MobileActivationClient instances from a service spec. It also exposes, as a static
 * method, the identifier string of the activation service.
 */
package com.torlelin.iosinfra.plist.activation;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class MobileActivationClientFactory implements DeviceServiceClientFactory<MobileActivationClient> {

    public static String getServiceIdentifier() {
        return "com.apple.mobileactivationd";
    }

    @Override
    public MobileActivationClient create(DeviceServiceSpec serviceSpec) {
        return new MobileActivationClient(serviceSpec);
    }
}
