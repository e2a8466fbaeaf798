/*
 * Creates a new SimpleStringClient for each spec; that client's pipeline turns inbound bytes into
 * whole-character UTF-8 strings.
 */
package com.torlelin.iosinfra.string;

import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;

public class SimpleStringClientFactory implements DeviceServiceClientFactory<SimpleStringClient> {

    @Override
    public SimpleStringClient create(DeviceServiceSpec serviceSpec) {
        return new SimpleStringClient(serviceSpec);
    }
}
