/*
 * Callback contract for accessibility inspector events. Each method receives its event payload as
 * a plist dictionary, and the optional channel-inactive hook is inherited.
 */
package com.torlelin.iosinfra.api.service.accessibilityinspector;

import com.dd.plist.NSDictionary;
import com.torlelin.iosinfra.api.service.AppleDeviceServiceHandler;

public interface AccessibilityInspectorHandler extends AppleDeviceServiceHandler {
    void hostInspectorCurrentElementChanged$(NSDictionary currentElement);

    void hostInspectorNotificationReceived$(NSDictionary notification);

    void hostInspectorCurrentElementPropertiesChanged$(NSDictionary properties);

    void hostInspectorMonitoredEventTypeChanged$(NSDictionary eventType);
}
