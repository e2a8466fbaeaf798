/*
 * Immutable pair of a numeric device id and a serial number; toString joins them as serial#id,
 * e.g. "abc#3".
 */
package com.torlelin.iosinfra.usbmux;

public class UsbmuxDevice {

    private final int deviceId;
    private final String serialNumber;

    public UsbmuxDevice(int deviceId, String serialNumber) {
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return serialNumber + "#" + deviceId;
    }
}
