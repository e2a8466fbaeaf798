package com.torlelin.iosinfra.usbmux;

/**
 * usbmuxd holds no pair record for the device.
 */
public class PairRecordDataMissing extends Exception {
    public PairRecordDataMissing(String message) {
        super(message);
    }
}
