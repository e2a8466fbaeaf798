/*
 * Common type for device services; extending AutoCloseable allows try-with-resources.
 */
package com.torlelin.iosinfra.api.service;

public interface AppleDeviceService extends AutoCloseable {
}
