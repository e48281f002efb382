// Stand-in for the maker's library net.jakobmagiera.persistence.annotation, written from its callers in de.bradevia.
package net.jakobmagiera.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a set/add/create/remove/move method of a persistent object that does not modify the stored data.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NonPersistent {
}
