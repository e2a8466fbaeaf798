/*
 * Creates CrashReportCopyMobile clients from a service spec. It also exposes, through a static
 * method, the identifier string of the service they talk to.
 */
package com.torlelin.iosinfra.afc.crashreport;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class CrashReportCopyMobileFactory implements DeviceServiceClientFactory<CrashReportCopyMobile> {

    public static String getServiceIdentifier() {
        return "com.apple.crashreportcopymobile";
    }

    @Override
    public CrashReportCopyMobile create(DeviceServiceSpec serviceSpec) {
        return new CrashReportCopyMobile(serviceSpec);
    }
}
