// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Binds the {@link PersistenceLayer} as a singleton. Handler and store factories are bound by the application.
 */
public class PersistenceModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(PersistenceLayer.class).in(Singleton.class);
	}
}
