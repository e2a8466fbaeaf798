/*
 * Checked exception for device service failures that wraps an underlying exception, with an
 * optional message.
 */
package com.torlelin.iosinfra.api.service;

public class AppleDeviceServiceException extends Exception {
    public AppleDeviceServiceException(Exception ex) {
        super(ex);
    }

    public AppleDeviceServiceException(String message, Exception ex) {
        super(message, ex);
    }
}
