/*
 * A FileStore for global configuration data whose base directory comes from the injected
 * BasedirConfiguration, read again at each getBaseDir call rather than cached.
 */
package de.bradevia.model.persistent;

import com.google.inject.Inject;

import java.io.File;

import net.jakobmagiera.persistence.FileStore;

/**
 * a file store used to persist global configurations.
 */
public class GlobalConfigFileStore extends FileStore {

    private final BasedirConfiguration basedirConfiguration;

    @Inject
    GlobalConfigFileStore(final BasedirConfiguration basedirConfiguration) {
        this.basedirConfiguration = basedirConfiguration;
    }

    @Override
    protected File getBaseDir() {
        return this.basedirConfiguration.getBaseDir();
    }
}
