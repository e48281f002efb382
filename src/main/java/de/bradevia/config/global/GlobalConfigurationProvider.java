/*
 * Guice provider that supplies GlobalConfiguration by asking the PersistenceLayer for its storable
 * of that type, instead of constructing an implementation itself.
 */
package de.bradevia.config.global;

import com.google.inject.Inject;
import com.google.inject.Provider;

import net.jakobmagiera.persistence.PersistenceLayer;

public class GlobalConfigurationProvider implements Provider<GlobalConfiguration>{

	private final PersistenceLayer persistenceLayer;

	@Inject
	GlobalConfigurationProvider(PersistenceLayer persistenceLayer) {
		this.persistenceLayer = persistenceLayer;
	}

	@Override
	public GlobalConfiguration get() {
		return persistenceLayer.getStorable(GlobalConfiguration.class);
	}



}
