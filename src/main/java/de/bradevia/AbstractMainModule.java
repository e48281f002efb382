/*
 * Assembles the application's Guice configuration: it registers the LazySingleton scope, lets
 * subclasses bind their data stores, then installs the persistence, control, GUI, model,
 * configuration, document, PayPal, eBay API and resource modules. The protected install methods
 * let a subclass replace single modules. configureDataStore has no default and must be supplied by
 * every concrete subclass.
 */
package de.bradevia;

import de.bradevia.config.ConfigurationModule;
import de.bradevia.control.ControlModule;
import de.bradevia.ebayapi.EbayApiModule;
import de.bradevia.gui.BradeviaExceptionHandler;
import de.bradevia.gui.GuiModule;
import de.bradevia.gui.config.DocumentModule;
import de.bradevia.model.ModelModule;
import de.bradevia.model.persistent.BasedirConfiguration;
import de.bradevia.model.persistent.DefaultBasedirConfiguration;
import de.bradevia.paypalapi.PaypalModule;
import de.bradevia.resources.ResourceModule;

import net.jakobmagiera.persistence.PersistenceModule;

public abstract class AbstractMainModule extends AbstractBradeviaModule {

	@Override
	protected void configure() {
		// Types annotated with LazySingleton get their instances through LazySingletonScope.
		bindScope(LazySingleton.class, new LazySingletonScope());
		
		configureDataStore();
		
		install(new PersistenceModule());
		
		installPersistenceModule();
		
		installControlModule();
		installGuiModule();
		
		install(new ModelModule());
		
		installConfigurationModule();
		installDocumentModule();
		
		install(new PaypalModule());
		install(new EbayApiModule());
		install(new ResourceModule());
		
		// As an eager singleton, the base directory configuration is created when the injector
		// starts, not on first use.
		bind(BasedirConfiguration.class).to(DefaultBasedirConfiguration.class).asEagerSingleton();
		bind(Thread.UncaughtExceptionHandler.class).to(BradeviaExceptionHandler.class);
	}

	protected void installControlModule() {
		install(new ControlModule());
	}

	protected void installDocumentModule() {
		install(new DocumentModule());
	}

	protected void installConfigurationModule() {
		install(new ConfigurationModule());
	}

	protected void installPersistenceModule() {
		install(new de.bradevia.model.persistent.PersistenceModule());
	}

	protected void installGuiModule() {
		install(new GuiModule());
	}

	/**
	 * Subclasses bind their DataStore implementations here, for instance through bindDataStore.
	 */
	protected abstract void configureDataStore();

}
