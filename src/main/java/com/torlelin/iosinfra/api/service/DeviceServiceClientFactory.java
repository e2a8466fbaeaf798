/*
 * Creates a typed device service client from a spec; creation may throw.
 */
package com.torlelin.iosinfra.api.service;

public interface DeviceServiceClientFactory<C extends DeviceServiceClient> {
    C create(DeviceServiceSpec serviceSpec) throws Exception;
}
