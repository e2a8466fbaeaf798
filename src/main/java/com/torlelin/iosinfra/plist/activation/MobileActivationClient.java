/*
 * A SimpleBPlistClient subtype with no added behaviour, giving the activation service factory its
 * own client type.
 */
package com.torlelin.iosinfra.plist.activation;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

public class MobileActivationClient extends SimpleBPlistClient {
    public MobileActivationClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }
}
