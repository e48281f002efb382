/*
 * Guice module with the GUI bindings shared by all variants: an assisted-inject factory for
 * feedback views, one eagerly created MainWindow serving three interfaces, and panels scoped by
 * LazySingleton. Concrete subclasses add their image factory binding through the abstract hook,
 * which configure calls after the shared bindings.
 */
package de.bradevia.gui;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryProvider;

import de.bradevia.LazySingleton;
import de.bradevia.gui.action.StatusBarResultMessageAction;
import de.bradevia.gui.config.DocumentTemplatePanel;
import de.bradevia.gui.config.InvoicePanelGeneral;
import de.bradevia.gui.config.InvoiceTemplatePanel;
import de.bradevia.gui.config.OrderStatePanel;
import de.bradevia.gui.help.AboutPanel;

/**
 * Bradevia guice Module.
 */
public abstract class AbstractGuiModule extends AbstractModule {

	/** {@inheritDoc} */
	@Override
	protected void configure() {
		// The factory interface is implemented by a generated provider that builds
		// DefaultLeaveFeedbackView instances.
		bind(LeaveFeedbackViewFactory.class).toProvider(FactoryProvider.newFactory(LeaveFeedbackViewFactory.class, DefaultLeaveFeedbackView.class));
		// Both bindings use the one MainWindow, created at injector startup, not on first use.
		bind(MainWindow.class).asEagerSingleton();
		bind(StatusBarResultMessageAction.StatusDisplayer.class).to(MainWindow.class).asEagerSingleton();
		bind(MainView.class).to(MainWindow.class).asEagerSingleton();
		bind(UserView.class).to(UserTreeTable.class).in(LazySingleton.class);
		// cached
		bind(AboutPanel.class).in(LazySingleton.class);
		bind(OrderStatePanel.class).in(LazySingleton.class);
		bind(InvoicePanelGeneral.class).in(LazySingleton.class);
		bind(DocumentTemplatePanel.class).in(LazySingleton.class);
		bind(InvoiceTemplatePanel.class).in(LazySingleton.class);

		// Runs last, after all shared bindings are registered.
		configureImageClasspathFactory();
	}

	/**
	 * Each concrete module implements this hook; it runs inside configure.
	 */
	protected abstract void configureImageClasspathFactory();

}
