// Stand-in for the maker's library net.jakobmagiera.lang.collections, written from its callers in de.bradevia.
package net.jakobmagiera.lang.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Removes every element of toRemove (matched by identity) from the collection in one pass, through its
	 * removeAll (views such as filtering collections refuse removal through their iterators).
	 */
	public static void fastRemove(Collection<?> from, Collection<?> toRemove) {
		Set<Object> remove = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		remove.addAll(toRemove);
		from.removeAll(remove);
	}
}
