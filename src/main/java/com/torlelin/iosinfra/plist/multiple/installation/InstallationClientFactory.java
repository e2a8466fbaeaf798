/*
 * Creates an InstallationClient for each spec and exposes, as a static method, the identifier
 * string of the installation proxy service.
 */
package com.torlelin.iosinfra.plist.multiple.installation;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class InstallationClientFactory implements DeviceServiceClientFactory<InstallationClient> {

    public static String getServiceIdentifier() {
        return "com.apple.mobile.installation_proxy";
    }

    @Override
    public InstallationClient create(DeviceServiceSpec serviceSpec) {
        return new InstallationClient(serviceSpec);
    }
}
