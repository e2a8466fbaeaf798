/*
 * A SimpleBPlistClient subclass with no members beyond a constructor that passes the spec up.
 */
package com.torlelin.iosinfra.plist.sbservices;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

public class SpringBoardServicesClient extends SimpleBPlistClient {
    public SpringBoardServicesClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }
}
