/*
 * Builds an HttpClient from the device_http_client package for each service spec it receives; it
 * exposes no service identifier.
 */
package com.torlelin.iosinfra.plist.cyder;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.device_http_client.HttpClient;

public class CyderClientFactory implements DeviceServiceClientFactory<HttpClient> {

    @Override
    public HttpClient create(DeviceServiceSpec serviceSpec) {
        return new HttpClient(serviceSpec);
    }
}
