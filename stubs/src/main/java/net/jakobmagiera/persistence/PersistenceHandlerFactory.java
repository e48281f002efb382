// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

/**
 * Creates the persistence handler of an object, with a store from the given factory.
 */
public interface PersistenceHandlerFactory {

	<T> PersistenceHandler<T> create(T storable, DataStoreFactory storeFactory);
}
