package de.bradevia.gui;

/**
 * Defines the basic bindings for the GUI package.
 */
public class GuiModule extends AbstractGuiModule {

	@Override
	protected void configureImageClasspathFactory() {
		// One shared instance, created when the injector starts.
		bind(ImageClassLoaderFactory.class).to(
				DefaultImageClassLoaderFactory.class).asEagerSingleton();
	}
}
