package de.bradevia.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * sets the min max und edit-component size of this field in the application.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MinMaxEditSize {

    /**
     * min defaults to 0, but max and size have no default, so every use must set both.
     */
    public int min() default 0;

    public int max();

    public int size();

}
