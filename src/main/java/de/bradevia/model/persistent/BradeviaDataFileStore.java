/*
 * A FileStore rooted in the global configuration's data directory; the directory is asked of the
 * configuration at each getBaseDir call rather than cached here.
 */
package de.bradevia.model.persistent;

import com.google.inject.Inject;

import de.bradevia.config.global.GlobalConfiguration;

import java.io.File;

import net.jakobmagiera.persistence.FileStore;

public class BradeviaDataFileStore extends FileStore {

    private final GlobalConfiguration globalConfiguration;

    @Inject
    BradeviaDataFileStore(final GlobalConfiguration globalConfiguration) {
        this.globalConfiguration = globalConfiguration;
    }

    @Override
    protected File getBaseDir() {
        return this.globalConfiguration.getDataDir();
    }
}
