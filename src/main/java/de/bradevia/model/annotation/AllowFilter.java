/*
 * Marker annotation on fields, kept at runtime so reflection can test for its presence.
 */
package de.bradevia.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AllowFilter {
}
