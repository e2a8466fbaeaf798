/*
 * Adds no behaviour to AFCClient; it gives the crash report copy service its own client type.
 */
package com.torlelin.iosinfra.afc.crashreport;

import com.torlelin.iosinfra.afc.AFCClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class CrashReportCopyMobile extends AFCClient {

    public CrashReportCopyMobile(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }
}
