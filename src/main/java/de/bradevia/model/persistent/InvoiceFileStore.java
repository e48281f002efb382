/*
 * A FileStore rooted in the global configuration's invoice directory, fetched at each getBaseDir
 * call.
 */
package de.bradevia.model.persistent;

import com.google.inject.Inject;

import de.bradevia.config.global.GlobalConfiguration;

import java.io.File;

import net.jakobmagiera.persistence.FileStore;

public class InvoiceFileStore extends FileStore {

    private final GlobalConfiguration globalConfiguration;

    @Inject
    InvoiceFileStore(final GlobalConfiguration globalConfiguration) {
        this.globalConfiguration = globalConfiguration;
    }

    @Override
    public String getName() {
        // The inherited name moves to getShortName, so callers of getName get the absolute path of
        // the store's file.
        return super.getFile().getAbsolutePath();
    }

    @Override
    public String getShortName() {
        return super.getName();
    }

    @Override
    protected File getBaseDir() {
        return this.globalConfiguration.getInvoiceDir();
    }
}
