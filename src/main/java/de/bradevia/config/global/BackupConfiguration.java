/*
 * Holds the backup settings (the interval between recurring backups, how many backups to keep and
 * the folder they go to) and tells registered listeners whenever one of them is set. Each setter
 * stores its value and then fires one event that carries the whole configuration, so listeners
 * re-read all settings rather than one changed value. The folder falls back to a subfolder of the
 * home directory of the injected GlobalConfiguration. Being transient, the listener support may be
 * null, so every use first goes through initPropertyChangeSupport.
 */
package de.bradevia.config.global;

import com.google.inject.Inject;

import de.bradevia.gui.ErrorMessageException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.util.Pair;

/**
 * Stores settings for doing backups</br>
 * The backupFrequency is the period of time between two
 * recurring backups
 */
public class BackupConfiguration implements Persistent {

	public static final String PROPERTY_BACKUP_CONFIGURATION = BackupConfiguration.class.getSimpleName();

	private Pair<Integer, TimeUnit> backupFrequency = Pair.create(1, TimeUnit.HOURS);

	private int numberOfBackupsToKeep = 20;

	private final GlobalConfiguration globalConfiguration;

	private File backupFileDir;

	private transient PropertyChangeSupport propertyChangeSupport;

	@Inject
	BackupConfiguration(GlobalConfiguration globalConfiguration){
		this.globalConfiguration = globalConfiguration;
	}

	/**
	 * @return the backupFrequency
	 */
	public Pair<Integer, TimeUnit> getBackupFrequency() {
		return backupFrequency;
	}

	/**
	 * @param backupFrequency the backupFrequency to set
	 */
	public void setBackupFrequency(Pair<Integer, TimeUnit> backupFrequency) {
		this.backupFrequency = backupFrequency;
		firePropertyChange();
	}

	public int getNumberOfBackupsToKeep() {
		return numberOfBackupsToKeep;
	}

	public void setNumberOfBackupsToKeep(int numberOfBackupsToKeep) {
		this.numberOfBackupsToKeep = numberOfBackupsToKeep;
		firePropertyChange();
	}

	public File getBackupFileDir() {
		// Null means use the default: the home directory's absolute path plus backups, e.g.
		// /home/u/Bradevia/backups. The result is cached in the field, so a later home directory
		// change does not move it. Setting null through setBackupFileDir brings the default back.
		if (backupFileDir == null) {
			backupFileDir = new File(globalConfiguration.getBradeviaHomeDir().getAbsolutePath() +
					File.separator+"backups");
		}
		// This check runs on every call, so a removed folder is created again. If mkdirs fails, an
		// ErrorMessageException is thrown.
		if (!backupFileDir.exists() && !backupFileDir.mkdirs()){
			throw new ErrorMessageException(MessageFormat.format("Konnte Verzeichnis {0} nicht anlegen.", backupFileDir));
		}
		return backupFileDir;
	}

	public void setBackupFileDir(File backupFileDir) {
		this.backupFileDir = backupFileDir;
		firePropertyChange();
	}

	private void firePropertyChange() {
		initPropertyChangeSupport();
		// The old value is null, so the event is never dropped as unchanged. Every setter call
		// notifies listeners, even when the value is the same.
		propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_BACKUP_CONFIGURATION, null, this));
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		initPropertyChangeSupport();
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		initPropertyChangeSupport();
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	private void initPropertyChangeSupport() {
		if (propertyChangeSupport == null){
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
	}

}
