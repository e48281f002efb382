// Stand-in for the maker's library net.jakobmagiera.util, written from its callers in de.bradevia.
package net.jakobmagiera.util;

/**
 * Null-safe comparisons. A null value comes before any other value.
 */
public final class Nulltoolkit {

	private Nulltoolkit() {
	}

	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		Integer result = compareNull(a, b);
		return result != null ? result : a.compareTo(b);
	}

	/**
	 * Returns null if both values are non-null (no decision), otherwise 0 (both null), -1 (a null) or 1 (b null).
	 */
	public static Integer compareNull(Object a, Object b) {
		if (a != null && b != null) {
			return null;
		}
		return a == null ? (b == null ? 0 : -1) : 1;
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}
}
