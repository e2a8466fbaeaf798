/*
 * Creates HttpClient instances, and builds a spec that points a client at a given device port
 * rather than at a named service.
 */
package com.torlelin.iosinfra.plist.device_http_client;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.usbmux.UsbmuxDevice;

public class HttpClientFactory implements DeviceServiceClientFactory<HttpClient> {

    /**
     * Only the device and port vary; the other two constructor arguments are fixed at false and
     * null.
     */
    public static DeviceServiceSpec getServiceSpec(UsbmuxDevice device, int port) {
        return new DeviceServiceSpec(device, false, port, null);
    }

    @Override
    public HttpClient create(DeviceServiceSpec serviceSpec) {
        return new HttpClient(serviceSpec);
    }
}
