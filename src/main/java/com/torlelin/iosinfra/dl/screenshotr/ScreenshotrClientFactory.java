/*
 * Creates ScreenshotrClient instances from a service spec. It also exposes, through a static
 * method, the identifier string of the service they talk to.
 */
package com.torlelin.iosinfra.dl.screenshotr;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class ScreenshotrClientFactory implements DeviceServiceClientFactory<ScreenshotrClient> {

    public static String getServiceIdentifier() {
        return "com.apple.mobile.screenshotr";
    }

    @Override
    public ScreenshotrClient create(DeviceServiceSpec serviceSpec) {
        return new ScreenshotrClient(serviceSpec);
    }
}
