package de.bradevia.gui;

import com.google.inject.Inject;

import de.bradevia.config.global.GlobalConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Creates a class loader over the data directory, so images are loaded from there and not from
 * the program's class path. Each call returns a new loader for the current data directory.
 */
public class DefaultImageClassLoaderFactory implements ImageClassLoaderFactory {

	private final GlobalConfiguration globalConfiguration;

	@Inject
	DefaultImageClassLoaderFactory(final GlobalConfiguration globalConfiguration) {
		this.globalConfiguration = globalConfiguration;
	}

	@Override
	public ClassLoader create() {
		try {
			return new URLClassLoader(new URL[] { globalConfiguration.getDataDir().toURI().toURL() }, null);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
