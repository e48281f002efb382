// Stand-in for the maker's library net.jakobmagiera.lang.functional, written from its callers in de.bradevia.
package net.jakobmagiera.lang.functional;

/**
 * A function of one argument; the result type comes first.
 */
public interface Function1<R, A> {

	R apply(A a);
}
