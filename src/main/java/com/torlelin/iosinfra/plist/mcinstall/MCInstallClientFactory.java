/*
 * Creates a new MCInstallClient for each spec; unlike several sibling factories it exposes no
 * service identifier.
 */
package com.torlelin.iosinfra.plist.mcinstall;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class MCInstallClientFactory implements DeviceServiceClientFactory<MCInstallClient> {

    @Override
    public MCInstallClient create(DeviceServiceSpec serviceSpec) {
        return new MCInstallClient(serviceSpec);
    }
}
