/*
 * Creates an AccessibilityInspectorClient, which decodes DTX messages, for each service spec it
 * receives; no service identifier is exposed here.
 */
package com.torlelin.iosinfra.dtx.accessibilityinspector;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class AccessibilityInspectorFactory implements DeviceServiceClientFactory<AccessibilityInspectorClient> {
    @Override
    public AccessibilityInspectorClient create(DeviceServiceSpec serviceSpec) {
        return new AccessibilityInspectorClient(serviceSpec);
    }
}
