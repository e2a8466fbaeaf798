/*
 * Creates a plain DTXClient for any service spec; unlike several factories here, it exposes no
 * service identifier.
 */
package com.torlelin.iosinfra.dtx;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class DTXClientFactory implements DeviceServiceClientFactory<DTXClient> {
    @Override
    public DTXClient create(DeviceServiceSpec serviceSpec) {
        return new DTXClient(serviceSpec);
    }
}
