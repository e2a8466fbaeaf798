/*
 * Creates LockdownClient instances and builds the first spec for a device's lockdown service. That
 * spec uses fixed port 62078, no SSL and no pair record, since session SSL is turned on later by
 * startSession.
 */
package com.torlelin.iosinfra.lockdown;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.usbmux.UsbmuxDevice;

public class LockdownClientFactory implements DeviceServiceClientFactory<LockdownClient> {

    private static final int LOCKDOWN_PORT = 62078;

    public static DeviceServiceSpec getServiceSpec(UsbmuxDevice device) {
        return new DeviceServiceSpec(device, false, LOCKDOWN_PORT, null);
    }

    @Override
    public LockdownClient create(DeviceServiceSpec serviceSpec) {
        return new LockdownClient(serviceSpec);
    }
}
