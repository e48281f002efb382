// Stand-in for the maker's library net.jakobmagiera.lang.functional, written from its callers in de.bradevia.
package net.jakobmagiera.lang.functional;

/**
 * An action on three arguments.
 */
public interface Procedure3<A, B, C> {

	void apply(A a, B b, C c);
}
