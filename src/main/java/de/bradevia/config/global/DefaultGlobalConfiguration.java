/*
 * Keeps the home directory as an absolute path in a Properties object and derives each data folder
 * from it on every call, so those paths follow a home directory change. Changing the home
 * directory moves its contents in order: copy, switch the property, refresh the log file, notify
 * listeners, then delete the old tree. The listener support and the version string are set up
 * lazily by init on first use.
 */
package de.bradevia.config.global;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.gui.ErrorMessageException;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.persistent.Versioning;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;

/**
 * default {@link GlobalConfiguration} implementation
 */
public class DefaultGlobalConfiguration implements GlobalConfiguration {

    private final Properties properties = new Properties();

    private transient PropertyChangeSupport propertyChangeSupport;

    private BackupConfiguration backupConfiguration = new BackupConfiguration(this);

    private String auctoberversion;;

    public DefaultGlobalConfiguration() {
        this(new File(BradeviaConstants.DEFAULT_HOMEDIR + File.separator + "Bradevia"));
    }

    public DefaultGlobalConfiguration(File defaultHomeDir) {
    	// With null the property stays unset, and getBradeviaHomeDir then fails on a null path.
    	if (defaultHomeDir != null){
    		properties.setProperty(PROPERTY_BRADEVIA_HOME_DIR, defaultHomeDir.getAbsolutePath());
    	}
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    	init();
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * default Bradevia home directory
     */
    @Override
    public File getBradeviaHomeDir() {
    	init();
    	return new File(properties.getProperty(PROPERTY_BRADEVIA_HOME_DIR));
    }

	private void init() {
		if (propertyChangeSupport == null) {
			// The version is read only here, once, together with creating the listener support.
			auctoberversion = Versioning.getBradeviaVersion();
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
	}

    @Override
	public void setBradeviaHomeDir(File bradeviaHomeDir) {
    	init();
        // File.equals compares path names, so only an identical path skips the move.
        if (bradeviaHomeDir.equals(getBradeviaHomeDir())) {
            return;
        }
        File oldHomeDir = getBradeviaHomeDir();
        if (oldHomeDir.exists()){
        	try{
        		// The copy runs before the property changes, so if it fails the old home directory
        		// stays in effect.
        		FileUtils.copyDirectory(getBradeviaHomeDir(), bradeviaHomeDir);
        	} catch (IOException e){
        		throw new ErrorMessageException("Konnte Verzeichnis " + getBradeviaHomeDir() + " nicht nach " + bradeviaHomeDir +
        				" kopieren", e);
        	}
        } else {
        	LogFactory.getLog(getClass()).
        	warn("Altes Verzeichnis " + oldHomeDir + " existiert nicht");
        }
        properties.setProperty(PROPERTY_BRADEVIA_HOME_DIR, bradeviaHomeDir.getAbsolutePath());
    	// the system log file follows the new home directory
		BradeviaUtil.refreshSystemLogFile(this);
        // Listeners get the new path while the old tree still exists; the old tree is deleted only
        // afterwards.
        propertyChangeSupport.firePropertyChange(PROPERTY_BRADEVIA_HOME_DIR, oldHomeDir, bradeviaHomeDir);
        if (oldHomeDir.exists()){
        	try {
        		// A failed delete throws after the switch is complete, so the new home stays set
        		// while some old files may remain.
        		FileUtils.deleteDirectory(oldHomeDir);
        	} catch (IOException e){
        		throw new ErrorMessageException(
        				MessageFormat.format(ResourceProvider.instance().getText("TEXT_could_not_delete_dir")
        						+": " + e.getMessage(), oldHomeDir));
        	}
        }
    }

	@Override
	public BackupConfiguration getBackupConfiguration(){
		// The configuration is recreated with default settings if the field is null.
		if (backupConfiguration == null){
			backupConfiguration = new BackupConfiguration(this);
		}
		return backupConfiguration;
	}

	/**
	 * The directory for bradevia application and user data
	 */
	public File getDataDir(){
		return new File(getBradeviaHomeDir()+File.separator+"data");
	}

	@Override
	public File getImageDir(){
		return new File(getDataDir()+File.separator+BradeviaConstants.RESOURCE_PACKAGEPATH+File.separator);
	}

	@Override
	public File getInvoiceDir(){
		// The folder name comes from localized text, so the invoice path depends on the active
		// resources.
		return new File(getDataDir().getAbsolutePath()+File.separator+
				ResourceProvider.instance().getText("TEXT_Invoices_folder"));
	}

	@Override
	public File getTemplateDir() {
		// For example, home /x/Bradevia gives /x/Bradevia/data/templates.
		return new File(getDataDir().getAbsolutePath()+File.separator+"templates");
	}

	@Override
	public File getResourceFile(String filename) {
		return new File(getDataDir()+File.separator+filename);
	}

}
