/*
 * A SimpleBPlistClient subclass that can be handed a SupervisionSecurityService after
 * construction.
 */
package com.torlelin.iosinfra.plist.mcinstall;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.api.security.SupervisionSecurityService;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

public class MCInstallClient extends SimpleBPlistClient {
    public MCInstallClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }

    /**
     * Null until setSupervisionSecurityService is called; the setter may replace it at any time.
     */
    private SupervisionSecurityService supervisionSecurityService;

    public void setSupervisionSecurityService(SupervisionSecurityService supervisionSecurityService) {
        this.supervisionSecurityService = supervisionSecurityService;
    }
}
