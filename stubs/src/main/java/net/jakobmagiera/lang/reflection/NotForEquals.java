// Stand-in for the maker's library net.jakobmagiera.lang.reflection, written from its callers in de.bradevia.
package net.jakobmagiera.lang.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter that {@link ModelHelper#equals(Object, Object)} skips.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotForEquals {
}
