/*
 * Creates a CrashReportMover for each spec and exposes, as a static method, the identifier string
 * of the crash report mover service.
 */
package com.torlelin.iosinfra.string.crashreport;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class CrashReportMoverFactory implements DeviceServiceClientFactory<CrashReportMover> {

    public static String getServiceIdentifier() {
        return "com.apple.crashreportmover";
    }

    @Override
    public CrashReportMover create(DeviceServiceSpec serviceSpec) {
        return new CrashReportMover(serviceSpec);
    }
}
