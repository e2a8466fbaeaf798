/*
 * A SimpleBPlistClient subclass with no members beyond a constructor that passes the spec up.
 */
package com.torlelin.iosinfra.plist.multiple.installation;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

public class InstallationClient extends SimpleBPlistClient {
    public InstallationClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }
}
