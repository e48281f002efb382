package de.bradevia.config;

import com.google.inject.Inject;
import com.google.inject.Provider;

import net.jakobmagiera.persistence.PersistenceLayer;

/**
 * Returns the application configuration.
 */
public class BradeviaConfigurationProvider implements Provider<BradeviaConfiguration> {

	private final PersistenceLayer persistenceLayer;

	@Inject
	BradeviaConfigurationProvider(PersistenceLayer persistenceLayer) {
		this.persistenceLayer = persistenceLayer;
	}

	@Override
	public BradeviaConfiguration get() {
		// Looks the configuration up in the persistence layer on every call; nothing is cached
		// here. The cast the compiler inserts for the generic result throws ClassCastException if
		// the stored object is not a BradeviaConfiguration.
		return this.persistenceLayer.getStorable(BradeviaConfiguration.class);
	}
}
