package com.daldavo.a24clock.pub.app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import dorvanix.ClockAppContext;
import dorvanix.FullscreenSettings;
import dorvanix.GlobalSettings;
import dorvanix.PrefsStore;
import dorvanix.TagResolver;

/**
 * Backs up and restores the shared preferences and the prefs storage file.
 * <p/>
 * The backup agent can run in the background while the foreground app is also
 * being used, so the backup and restore operations are synchronized on the
 * {@link TagResolver} lock.
 */
public class ClockBackupAgent extends BackupAgentHelper {
    public static final String TAG = ClockBackupAgent.class.getSimpleName();

    public ClockBackupAgent() {
    }

    /**
     * Registers the backup helpers.
     * <p/>
     * Each key must be unique and will be used during restore to find the blob.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ClockAppContext clockApp = ClockApp.getCore(this);

        // shared preferences
        String[] prefsNames = new String[] {
                GlobalSettings.getPrefsName(this),
                FullscreenSettings.getPrefsName()
        };
        // This key finds the preferences blob on restore, so renaming it stops older backups from
        // being restored into these files.
        addHelper("shared_prefs", new SharedPreferencesBackupHelper(this, prefsNames));

        PrefsStore prefsStorage = clockApp.getPrefsStore();
        // With no prefs storage, only the two shared preference files are registered for backup.
        if (prefsStorage != null) {
            // Prefs Storage
            String filename = prefsStorage.getFileName();
            FileBackupHelper dataHelper = new FileBackupHelper(this, filename);
            // The key includes the file name, so a backup made under another file name is not
            // matched on restore.
            addHelper("prefs_storage_" + filename, dataHelper);
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {

        // The app takes the same lock, so files are not read while the app writes them.
        synchronized (TagResolver.getLock()) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
            ParcelFileDescriptor newState) throws IOException {

        synchronized (TagResolver.getLock()) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
