/*
 * Callback interface that adds two methods, each given one plist NSObject, to the
 * AppleDeviceServiceHandler contract.
 */
package com.torlelin.iosinfra.api.service.notificationproxy;

import com.dd.plist.NSObject;
import com.torlelin.iosinfra.api.service.AppleDeviceServiceHandler;

public interface NotificationProxyHandler extends AppleDeviceServiceHandler {
    void relayNotification(NSObject dict);

    void proxyDeath(NSObject dict);
}
