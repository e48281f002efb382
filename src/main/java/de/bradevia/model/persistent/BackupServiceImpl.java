/*
 * Copies registered directories on a timer into timestamped folders under the configured backup
 * directory, keeping a configured number of them. Directories must be added before start, which
 * schedules the periodic run and subscribes once to the configuration so any change restarts the
 * timer with the new frequency. Timed and forced runs share the synchronized backup method, which
 * notifies listeners before and after copying.
 */
package de.bradevia.model.persistent;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.bradevia.config.global.BackupConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;

public class BackupServiceImpl implements BackupService {

    /**
     * Accepts only names made of DIR_PREFIX and a timestamp shaped like BACKUPDIRNAME_FORMAT, so
     * other entries in the backup directory are neither listed nor pruned.
     */
    private static final FilenameFilter BACKUPNAMEFILTER;

    private final Provider<BackupConfiguration> backupConfiguration;

    private final Set<BackupListener> actionListeners = new HashSet<BackupListener>();

    private Timer backupTimer;

    private final Collection<File> filesToBackup = new HashSet<File>();

    /**
     * Set by start and never cleared, so addDirectory stays rejected even after stop.
     */
    private boolean timerStarted = false;

    private boolean configListenerRegistered = false;

    static {
        BACKUPNAMEFILTER = new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.matches(DIR_PREFIX + "\\d{4}-\\d{2}-\\d{2}_\\d{2}.\\d{2}.\\d{2}");
            }
        };
    }

    @Inject
    BackupServiceImpl(final Provider<BackupConfiguration> backupConfiguration) {
        this.backupConfiguration = backupConfiguration;
    }

    @Override
    public void start() {
        if (!this.configListenerRegistered) {
            this.configListenerRegistered = true;
            this.backupConfiguration.get().addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (BackupServiceImpl.this.backupTimer == null) {
                        return;
                    }
                    // Cancelling and then calling start replaces the timer, so the period is read
                    // again from the changed configuration.
                    stop();
                    BackupServiceImpl.this.backupTimer.purge();
                    start();
                }
            });
        }

        this.backupTimer = new Timer(getClass().getSimpleName(), false);
        // The frequency is an amount paired with a TimeUnit; for example 6 and HOURS give
        // 21,600,000 ms.
        final long periodMillis =
                TimeUnit.MILLISECONDS.convert(this.backupConfiguration.get().getBackupFrequency().getFirst(),
                        this.backupConfiguration.get().getBackupFrequency().getSecond());
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    backup();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        // The first backup runs one full period after start, not at once; forceBackup covers an
        // immediate run.
        this.backupTimer.schedule(task, periodMillis, periodMillis);
        this.timerStarted = true;
    }

    @Override
    public void addBackupListener(final BackupListener listener) {
        this.actionListeners.add(listener);
    }

    /**
     * Fügt ein Verzeichnis hinzu, welches regelmäßig kopiert (inklusive sämtlicher Unterverzeichnisse) werden soll.
     * Zulässig nur vor dem Starten des Timers, s. Methode start!
     *
     * @param directory Ein Verzeichnis.
     *
     * @throws IllegalArgumentException wenn das übergebene File nicht auf ein Verzeichnis zeigt
     * @throws IllegalStateException    wenn der Service bereits gestartet ist
     */
    @Override
    public void addDirectory(final File directory) {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }
        if (this.timerStarted) {
            throw new IllegalStateException("backup service has already been started, no more files can be added");
        }
        this.filesToBackup.add(directory);
    }

    /**
     * Synchronized so a forced backup and a timed one never copy at the same time.
     */
    private synchronized void backup() throws IOException {
        try {
            // preBackup listeners run first; because the copying sits in a finally block, it still
            // happens if one of them throws.
            try {
                for (BackupListener listener : this.actionListeners) {
                    listener.preBackup();
                }
            } finally {
                // Timestamp names sort chronologically as strings, so after sorting the first
                // entry is the oldest; at most one is deleted per run, e.g. with a limit of 3 and
                // 3 existing, the oldest goes and the new copy makes 3 again.
                List<File> backupDirs = getBackupDirs();

                File backupDir =
                        new File(this.backupConfiguration.get().getBackupFileDir() + File.separator + DIR_PREFIX +
                                BACKUPDIRNAME_FORMAT.format(new Date()));
                //Wenn bereits Anzahl an maximalen Backups vorhanden dann erstes im Array löschen (ältestes ist vorne)
                if (backupDirs.size() >= this.backupConfiguration.get().getNumberOfBackupsToKeep()) {
                    FileUtils.deleteDirectory(backupDirs.iterator().next());
                }

                for (File source : this.filesToBackup) {
                    // Each source lands in a subfolder named after its last path element inside
                    // the new timestamped directory.
                    FileUtils.copyDirectory(source, new File(backupDir.getAbsolutePath() + File.separator +
                            source.getName()));
                }

                LogFactory.getLog(getClass()).info("Backup erzeugt: " + backupDir);
            }
        }
        finally {
            // postBackup listeners always run and receive a fresh listing, which includes the new
            // backup when copying succeeded.
            List<File> backupDirs = getBackupDirs();
            for (BackupListener listener : this.actionListeners) {
                listener.postBackup(backupDirs);
            }
        }
    }

    @Override
    public List<File> getBackupDirs() {
        List<File> backupDirs =
                Arrays.asList(this.backupConfiguration.get().getBackupFileDir().listFiles(BACKUPNAMEFILTER));
        // Sorting uses File's path comparison on the fixed-size list.
        Collections.sort(backupDirs);
        return backupDirs;
    }

    @Override
    public void stop() {
        this.backupTimer.cancel();
    }

    /**
     * führt zusätzlich ein Backup sofort durch.
     */
    @Override
    public void forceBackup() throws IOException {
        backup();
    }
}
