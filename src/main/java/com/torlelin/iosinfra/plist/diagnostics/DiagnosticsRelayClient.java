/*
 * A SimpleBPlistClient subclass with no behavior of its own; the constructor only passes the spec
 * up.
 */
package com.torlelin.iosinfra.plist.diagnostics;

import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

public class DiagnosticsRelayClient extends SimpleBPlistClient {
    public DiagnosticsRelayClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }
}
