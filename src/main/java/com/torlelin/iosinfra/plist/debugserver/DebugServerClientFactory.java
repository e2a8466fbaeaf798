/*
 * Creates a DebugServerClient for each given service spec, and exposes as a static method the
 * service identifier string tied to this factory.
 */
package com.torlelin.iosinfra.plist.debugserver;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class DebugServerClientFactory implements DeviceServiceClientFactory<DebugServerClient> {

    public static String getServiceIdentifier() {
        return "com.apple.debugserver";
    }

    @Override
    public DebugServerClient create(DeviceServiceSpec serviceSpec) {
        // Each call builds a fresh client; nothing is cached between calls.
        return new DebugServerClient(serviceSpec);
    }
}
