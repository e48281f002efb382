/*
 * Guice module binding PersistenceHandlerFactory to one shared DefaultPersistenceHandlerFactory
 * instance, and BackupService to BackupServiceImpl as a singleton created eagerly when the
 * injector starts.
 */
package de.bradevia.model.persistent;

import com.google.inject.AbstractModule;

import net.jakobmagiera.persistence.DefaultPersistenceHandlerFactory;
import net.jakobmagiera.persistence.PersistenceHandlerFactory;

public class PersistenceModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(PersistenceHandlerFactory.class).toInstance(new DefaultPersistenceHandlerFactory());
		
		
		bind(BackupService.class).to(BackupServiceImpl.class).asEagerSingleton();
	}

}
