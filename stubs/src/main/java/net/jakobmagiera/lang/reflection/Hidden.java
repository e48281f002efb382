// Stand-in for the maker's library net.jakobmagiera.lang.reflection, written from its callers in de.bradevia.
package net.jakobmagiera.lang.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field that is not shown as a column or form row.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Hidden {
}
