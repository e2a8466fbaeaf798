/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.torlelin.iosinfra.api;

public class MissingAnnotationException extends RuntimeException {

    static final long serialVersionUID = 1L;

    public MissingAnnotationException(String message) {
        super(message);
    }
}
