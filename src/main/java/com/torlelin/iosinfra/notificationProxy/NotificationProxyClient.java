/*
 * Routes incoming plists by their Command value. RelayNotification and ProxyDeath go to the spec's
 * handler through callHandler, cast to NotificationProxyHandler; everything else goes to the base
 * class.
 */
package com.torlelin.iosinfra.notificationProxy;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.api.service.notificationproxy.NotificationProxyHandler;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

public class NotificationProxyClient extends SimpleBPlistClient {

    private static final NSString RELAY_NOTIFICATION = new NSString("RelayNotification");
    private static final NSString PROXY_DEATH = new NSString("ProxyDeath");

    public NotificationProxyClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }

    @Override
    protected void onPlist(NSObject plist) {
        // Non-dictionary plists and dictionaries without Command leave command null, so they fall
        // through to super.
        NSObject command = plist instanceof NSDictionary ? ((NSDictionary) plist).get("Command") : null;
        // NSString equality compares text, so the constant matches any received Command with the
        // same characters.
        if (RELAY_NOTIFICATION.equals(command)) {
            // The cast happens inside the call. A handler of another type throws
            // ClassCastException there, and a null handler throws NullPointerException, on
            // whichever thread callHandler uses.
            callHandler(() -> ((NotificationProxyHandler) handler).relayNotification(plist));
        } else if (PROXY_DEATH.equals(command)) {
            callHandler(() -> ((NotificationProxyHandler) handler).proxyDeath(plist));
        } else {
            super.onPlist(plist);
        }
    }
}
