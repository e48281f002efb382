package de.bradevia.model.persistent;

import java.io.File;

/**
 * Provides a configurable base directory
 */
public interface BasedirConfiguration {

    /**
     * Root directory for the files of GlobalConfigFileStore.
     */
    File getBaseDir();

    void setBaseDir(final File baseDir);
}
