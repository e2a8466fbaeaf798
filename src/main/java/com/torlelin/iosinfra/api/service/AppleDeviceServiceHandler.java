/*
 * Base handler type; the empty default makes reacting to channel inactivity optional.
 */
package com.torlelin.iosinfra.api.service;

public interface AppleDeviceServiceHandler {
    default void onChanelInactive(Throwable cause){}
}
