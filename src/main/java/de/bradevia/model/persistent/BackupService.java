/*
 * Contract for periodic directory backups: directories are added, then start schedules copies into
 * folders named DIR_PREFIX plus a BACKUPDIRNAME_FORMAT timestamp, and listeners hear before and
 * after each run.
 */
package de.bradevia.model.persistent;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public interface BackupService {

    interface BackupListener {

        void preBackup();

        void postBackup(List<File> backupDirs);
    }

    static final String DIR_PREFIX = "backup_";

    static final DateFormat BACKUPDIRNAME_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");

    void start();

    void stop();

    void addBackupListener(final BackupListener listener);

    void addDirectory(final File directory);

    List<File> getBackupDirs();

    void forceBackup() throws IOException;
}
