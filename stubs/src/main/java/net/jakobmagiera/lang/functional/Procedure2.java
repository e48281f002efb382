// Stand-in for the maker's library net.jakobmagiera.lang.functional, written from its callers in de.bradevia.
package net.jakobmagiera.lang.functional;

/**
 * An action on two arguments.
 */
public interface Procedure2<A, B> {

	void apply(A a, B b);
}
