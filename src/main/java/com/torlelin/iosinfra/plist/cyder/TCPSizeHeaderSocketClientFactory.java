/*
 * Creates TCPSizeHeaderSocketClient instances for the DeviceServiceClientFactory interface.
 * getServiceSpec builds a spec from a device and a port, passing false and null for the remaining
 * constructor arguments.
 */
package com.torlelin.iosinfra.plist.cyder;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.usbmux.UsbmuxDevice;

public class TCPSizeHeaderSocketClientFactory implements DeviceServiceClientFactory<TCPSizeHeaderSocketClient> {

    public static DeviceServiceSpec getServiceSpec(UsbmuxDevice device, int port) {
        return new DeviceServiceSpec(device, false, port, null);
    }

    @Override
    public TCPSizeHeaderSocketClient create(DeviceServiceSpec serviceSpec) {
        return new TCPSizeHeaderSocketClient(serviceSpec);
    }
}
