/*
 * Guice provider that hands out whatever BackupConfiguration the injected GlobalConfiguration
 * returns, instead of building a new one.
 */
package de.bradevia.config.global;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class BackupConfigurationProvider implements Provider<BackupConfiguration> {

	private final GlobalConfiguration globalconfig;

	@Inject
    public BackupConfigurationProvider(GlobalConfiguration globalconfig) {
		this.globalconfig = globalconfig;
	}

	@Override
	public BackupConfiguration get() {
		return globalconfig.getBackupConfiguration();
	}

}
