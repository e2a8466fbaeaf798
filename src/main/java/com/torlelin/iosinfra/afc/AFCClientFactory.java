/*
 * Builds an AFCClient for each service spec it is given and exposes the identifier string for that
 * service.
 */
package com.torlelin.iosinfra.afc;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class AFCClientFactory implements DeviceServiceClientFactory<AFCClient> {

    public static String getServiceIdentifier() {
        return "com.apple.afc";
    }

    @Override
    public AFCClient create(DeviceServiceSpec serviceSpec) {
        return new AFCClient(serviceSpec);
    }
}
