// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

/**
 * Owns one storable object and the data store it is kept in.
 */
public interface PersistenceHandler<T> {

	/**
	 * The same store on every call.
	 */
	DataStore getDataStore();

	/**
	 * Whether stored data exists.
	 */
	boolean isPersisted();

	/**
	 * Requests that the object be stored soon, even without a modification.
	 */
	void scheduleStoring();

	/**
	 * The object itself (not a proxy).
	 */
	T getStorableObject();
}
