package com.torlelin.iosinfra.notificationProxy;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

public class NotificationProxyClient extends SimpleBPlistClient {
    public NotificationProxyClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }
}
