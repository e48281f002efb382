/*
 * Binds DocumentTemplateStoreFactory to its default implementation as an eager singleton, so it is
 * built when the injector starts.
 */
package de.bradevia.gui.config;

import com.google.inject.AbstractModule;

public class DocumentModule extends AbstractModule {

	@Override
	protected void configure() {
		this.bind(DocumentTemplateStoreFactory.class).to(DefaultDocumentTemplateStoreFactory.class).asEagerSingleton();
	}

}
