/*
 * Creates a NotificationProxyClient for each service spec; the client casts the spec's handler to
 * NotificationProxyHandler when notifications arrive.
 */
package com.torlelin.iosinfra.notificationProxy;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class NotificationProxyClientFactory implements DeviceServiceClientFactory<NotificationProxyClient> {

    @Override
    public NotificationProxyClient create(DeviceServiceSpec serviceSpec) {
        return new NotificationProxyClient(serviceSpec);
    }
}
