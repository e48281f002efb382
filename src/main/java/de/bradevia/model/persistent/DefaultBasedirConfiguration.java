package de.bradevia.model.persistent;

import de.bradevia.BradeviaConstants;

import java.io.File;

/**
 * Default {@link BasedirConfiguration}: the folder of the global configuration file is the user's
 * home folder (BradeviaConstants.DEFAULT_HOMEDIR) unless -configdir sets another one.
 */
public class DefaultBasedirConfiguration implements BasedirConfiguration {

	private File baseDir = new File(BradeviaConstants.DEFAULT_HOMEDIR);

	@Override
	public File getBaseDir() {
		return baseDir;
	}

	@Override
	public void setBaseDir(final File baseDir) {
		this.baseDir = baseDir;
	}
}
