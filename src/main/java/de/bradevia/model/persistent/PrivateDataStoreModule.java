/*
 * A Guice private module that binds DataStoreFactory under the given annotation to an
 * assisted-inject factory, which builds the subclass's DataStore class. Only that annotated
 * binding is exposed to other modules.
 */
package de.bradevia.model.persistent;

import com.google.inject.PrivateModule;
import com.google.inject.assistedinject.FactoryProvider;

import java.lang.annotation.Annotation;

import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.persistence.DataStoreFactory;

public abstract class PrivateDataStoreModule extends PrivateModule {

	private final Class<? extends Annotation> marker;

	public PrivateDataStoreModule(Class<? extends Annotation> marker) {
		this.marker = marker;
	}

	@Override
	protected void configure() {
		bind(DataStoreFactory.class).annotatedWith(marker).toProvider(
				FactoryProvider.newFactory(DataStoreFactory.class, getDataStoreClass()));

		expose(DataStoreFactory.class).annotatedWith(marker);

	}

	/**
	 * Called once, during configure; the returned class must suit assisted injection through
	 * DataStoreFactory.
	 */
	protected abstract Class<? extends DataStore> getDataStoreClass();
}
