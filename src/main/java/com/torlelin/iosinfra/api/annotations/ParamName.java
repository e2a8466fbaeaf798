/*
 * String annotation retained at runtime; with no @Target it may annotate most declarations.
 */
package com.torlelin.iosinfra.api.annotations;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamName {

    String value();
}
