/*
 * Marker interface that adds no members to AppleDeviceServiceHandler.
 */
package com.torlelin.iosinfra.plist.debugserver;

import com.torlelin.iosinfra.api.service.AppleDeviceServiceHandler;

public interface DebugServerHandler extends AppleDeviceServiceHandler {
}
