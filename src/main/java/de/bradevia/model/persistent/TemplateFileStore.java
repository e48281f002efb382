/*
 * A FileStore whose base directory is the configured template directory, read from the global
 * configuration on every getBaseDir call.
 */
package de.bradevia.model.persistent;

import de.bradevia.config.global.GlobalConfiguration;

import java.io.File;

import net.jakobmagiera.persistence.FileStore;

public class TemplateFileStore extends FileStore {

	private final GlobalConfiguration globalConfiguration;

	public TemplateFileStore(GlobalConfiguration globalConfiguration, String name) {
		super();
		setName(name);
		this.globalConfiguration = globalConfiguration;
	}

	@Override
	protected File getBaseDir() {

		return globalConfiguration.getTemplateDir();
	}

}
