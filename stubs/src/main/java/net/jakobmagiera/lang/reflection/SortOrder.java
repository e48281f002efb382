// Stand-in for the maker's library net.jakobmagiera.lang.reflection, written from its callers in de.bradevia.
package net.jakobmagiera.lang.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The position of a model field among the columns (or form rows) of its class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SortOrder {
	int n();
}
