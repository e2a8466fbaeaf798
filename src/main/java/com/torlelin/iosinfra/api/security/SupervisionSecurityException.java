/*
 * Checked exception that carries a message and an underlying cause for supervision security
 * failures.
 */
package com.torlelin.iosinfra.api.security;

public class SupervisionSecurityException extends Exception {
    public SupervisionSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
