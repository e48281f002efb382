/*
 * Gives Guice modules a helper that installs an anonymous PrivateDataStoreModule for a binding
 * annotation, whose getDataStoreClass returns the given implementation class.
 */
package de.bradevia;

import com.google.inject.AbstractModule;

import de.bradevia.model.persistent.PrivateDataStoreModule;

import java.lang.annotation.Annotation;

import net.jakobmagiera.persistence.DataStore;

public abstract class AbstractBradeviaModule extends AbstractModule {

	/**
	 * Each call installs its own private module, keyed by the given annotation type.
	 */
	protected <T extends DataStore> void bindDataStore(
			final Class<? extends Annotation> annotationType,
			final Class<? extends T> implementationClass) {
		install(new PrivateDataStoreModule(annotationType) {

			@Override
			protected Class<? extends DataStore> getDataStoreClass() {
				return implementationClass;
			}

		});
	}

}
