/*
 * A SimpleBPlistClient with no extra behaviour, given its own type for the screenshot service
 * factory.
 */
package com.torlelin.iosinfra.dl.screenshotr;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

public class ScreenshotrClient extends SimpleBPlistClient {
    public ScreenshotrClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }
}
