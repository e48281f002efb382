// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

/**
 * Creates a new data store on each call (bound with assisted inject).
 */
public interface DataStoreFactory {

	DataStore create();
}
