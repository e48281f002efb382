package de.bradevia.config.global;

import java.beans.PropertyChangeListener;
import java.io.File;

import net.jakobmagiera.persistence.Persistent;

/**
 * Persistent, so instances are obtained through the persistence layer rather than constructed
 * directly.
 */
public interface GlobalConfiguration extends Persistent {

    /**
     * Property name for listeners. For home directory changes, the event carries the old and new
     * directories as File values.
     */
    public static final String PROPERTY_BRADEVIA_HOME_DIR = "bradeviaHomeDir";

    public void setBradeviaHomeDir(File bradeviaHomeDir);

    public File getBradeviaHomeDir();

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * configuration for backup management
     */
    public BackupConfiguration getBackupConfiguration();

	/**
	 * The directory for bradevia application and user data
	 */
	public File getDataDir();

	/**
	 * The directory for images
	 */
	public File getImageDir();

	/**
	 * The folder inside which
	 * invoices are stored. It lies inside getDataDir()
	 */
	public File getInvoiceDir();

	/**
	 * The directory where we store templates
	 */
	public File getTemplateDir();

	/**
	 * The abstract file of an bradevia system resource
	 */
	public File getResourceFile(String filename);

}
