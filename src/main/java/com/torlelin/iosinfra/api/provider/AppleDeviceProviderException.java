/*
 * Checked provider failure with message and cause, constructible only within this package.
 */
package com.torlelin.iosinfra.api.provider;

public class AppleDeviceProviderException extends Exception {

    AppleDeviceProviderException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
