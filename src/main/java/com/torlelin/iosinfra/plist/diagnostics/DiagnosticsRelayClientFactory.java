/*
 * Creates a DiagnosticsRelayClient for each spec and exposes, as a static method, the identifier
 * string of the diagnostics relay service.
 */
package com.torlelin.iosinfra.plist.diagnostics;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class DiagnosticsRelayClientFactory implements DeviceServiceClientFactory<DiagnosticsRelayClient> {

    public static String getServiceIdentifier() {
        return "com.apple.mobile.diagnostics_relay";
    }

    @Override
    public DiagnosticsRelayClient create(DeviceServiceSpec serviceSpec) {
        // Each call builds a fresh client.
        return new DiagnosticsRelayClient(serviceSpec);
    }
}
