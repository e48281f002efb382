// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

/**
 * Marks objects whose modifications are tracked and stored by the {@link PersistenceLayer}.
 */
public interface Persistent {
}
