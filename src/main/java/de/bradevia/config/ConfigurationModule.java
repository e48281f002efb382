/*
 * Binds three configuration types to their providers, so Guice obtains each injected instance of
 * these types from the matching provider class instead of calling a constructor.
 */
package de.bradevia.config;

import com.google.inject.AbstractModule;

import de.bradevia.config.global.BackupConfiguration;
import de.bradevia.config.global.BackupConfigurationProvider;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.config.global.GlobalConfigurationProvider;

/**
 * Konfiguriert den Injector, der für die Google-Guice-Dependency-Injections
 * verwendet wird.
 *
 */
public class ConfigurationModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(BradeviaConfiguration.class).toProvider(BradeviaConfigurationProvider.class);
		bind(GlobalConfiguration.class).toProvider(GlobalConfigurationProvider.class);
		bind(BackupConfiguration.class).toProvider(BackupConfigurationProvider.class);
	}
}
