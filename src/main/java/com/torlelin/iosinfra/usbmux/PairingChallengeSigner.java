/*
 * Function from challenge bytes to signed bytes, usable as a lambda.
 */
package com.torlelin.iosinfra.usbmux;

@FunctionalInterface
public interface PairingChallengeSigner {
    byte[] sign(byte[] challenge) throws Exception;
}
