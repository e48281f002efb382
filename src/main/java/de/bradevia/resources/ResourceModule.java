/*
 * Registers five resource bundles with the shared ResourceProvider when Guice configures this
 * module; it makes no bindings of its own.
 */
package de.bradevia.resources;

import com.google.inject.AbstractModule;

import de.bradevia.localization.ResourceProvider;

import java.util.ResourceBundle;

/**
 * Guice module that registers the resource bundles with the ResourceProvider.
 *
 *
 */
public class ResourceModule extends AbstractModule {

	@Override
	protected void configure() {

		// Each bundle loads for the default locale, and a missing one throws
		// MissingResourceException, which aborts configuration.
		ResourceProvider.instance().addBundle(ResourceBundle.getBundle("de.bradevia.text.Countries"));
		ResourceProvider.instance().addBundle(ResourceBundle.getBundle("de.bradevia.text.Version"));

		ResourceProvider.instance().addBundle(ResourceBundle.getBundle("de.bradevia.text.BradeviaTexts"));

		/* get additional String bundles */
		ResourceProvider.instance().addBundle(ResourceBundle.getBundle("org.jfree.ui.LocalizationBundle"));
		ResourceProvider.instance().addBundle(ResourceBundle.getBundle("net.jakobmagiera.gui.text.texts"));

	}

}
