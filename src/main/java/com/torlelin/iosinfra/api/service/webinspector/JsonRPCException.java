/*
 * Exception built from a received JsonRPCError that keeps the error's message and numeric code for
 * callers.
 */
package com.torlelin.iosinfra.api.service.webinspector;

import com.torlelin.iosinfra.api.service.AppleDeviceServiceException;

public class JsonRPCException extends AppleDeviceServiceException {
    private final Integer code;


    /**
     * Passes a null cause, and the code stays null when the error had none.
     */
    JsonRPCException(JsonRPCError error) {
        super(error.message, null);
        this.code = error.code;
    }

    public Integer getCode() {
        return code;
    }
}
