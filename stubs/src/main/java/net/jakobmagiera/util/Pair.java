// Stand-in for the maker's library net.jakobmagiera.util, written from its callers in de.bradevia.
package net.jakobmagiera.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair of two values, compared by both of them.
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;

	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> create(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
