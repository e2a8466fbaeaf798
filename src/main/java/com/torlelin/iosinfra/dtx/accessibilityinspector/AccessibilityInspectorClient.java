/*
 * A DTXClient subtype with no added behaviour, so its factory yields a distinct client type.
 */
package com.torlelin.iosinfra.dtx.accessibilityinspector;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.dtx.DTXClient;

public class AccessibilityInspectorClient extends DTXClient {
    public AccessibilityInspectorClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }
}
