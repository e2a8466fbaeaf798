/*
 * An interface with no methods, so it imposes no contract on implementers.
 */
package com.torlelin.iosinfra.api.security;

public interface SupervisionSecurityService {
}
