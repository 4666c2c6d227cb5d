package com.amazon.logan.preference;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import app.accessibility5.LoganBackupHelper;

/**
 * BackupAgent for backup of user preferences.
 */
public class LoganBackupAgent extends BackupAgentHelper {
    @Override
    public final void onCreate() {
        // The helper keys "filesBackup" and "prefsBackup" name each data set in the backup.
        // Restore matches data to helpers by these keys.
        LoganBackupHelper prefs = new LoganBackupHelper(this);

        // Back up both the database file and the preferences. FileBackupHelper names files
        // relative to getFilesDir(), and the database lives in the sibling databases directory.
        addHelper("filesBackup", new FileBackupHelper(this, "../databases/loganDB"));
        addHelper("prefsBackup", prefs);
    }
}
