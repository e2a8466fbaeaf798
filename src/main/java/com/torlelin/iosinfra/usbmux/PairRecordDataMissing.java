/*
 * Checked exception carrying only a message; it adds no fields.
 */
package com.torlelin.iosinfra.usbmux;

public class PairRecordDataMissing extends Exception {
    public PairRecordDataMissing(String message) {
        super(message);
    }
}
