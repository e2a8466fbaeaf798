/*
 * Callbacks, each given a device udid, for attach, detach and pairing events.
 */
package com.torlelin.iosinfra.api;

public interface AppleDeviceListener {
    void deviceAttached(String udid);

    void deviceDetached(String udid);

    void devicePaired(String udid);
}
