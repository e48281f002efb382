/*
 * Field annotation, retained at runtime, carrying a required width value that reflective code can
 * read.
 */
package de.bradevia.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PreferredColumnWidth {

    public int width();
}
