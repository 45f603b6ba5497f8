/*
 * Backs up and restores this app's settings through the Android backup framework. onCreate
 * registers one helper for two shared-preference files. When the app core supplies a prefs store,
 * it also registers a file helper for that store's file. Each helper is registered under its own
 * key, so restored data reaches the helper that wrote it. onBackup and onRestore run the inherited
 * helper dispatch while holding TagResolver's lock, so they never overlap with other code that
 * synchronizes on the same lock.
 */
package com.daldavo.a24clock.app;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.daldavo.a24clock.pub.app.ClockApp;

import java.io.IOException;

import dorvanix.FullscreenSettings;
import dorvanix.GlobalSettings;
import dorvanix.PrefsStore;
import dorvanix.TagResolver;

/**
 * A {@link BackupAgentHelper} that handles shared preferences
 * (an agent helper is actually created in {@link #onCreate()} for this purpose.
 */
@TargetApi(8)
public class ClockBackupAgent extends BackupAgentHelper {

    public static final String TAG = "@@" + ClockBackupAgent.class.getSimpleName();

    /*
     * (non-Javadoc)
     * @see android.app.backup.BackupAgentHelper#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ClockApp.getCore(this); // initialize
        String prefNames[] = {
                GlobalSettings.getPrefsName(this),
                FullscreenSettings.getPrefsName() };
        // Both preference files share the single "shared_prefs" key, so they are backed up and
        // restored together.
        BackupHelper helper = new SharedPreferencesBackupHelper(this, prefNames);
        addHelper("shared_prefs", helper);

        // Add the prefs storage file to the backup
        PrefsStore store = ClockApp.getCore(this).getPrefsStore();
        // Without a store, only the shared preferences take part in backup.
        if (store != null) {
            String fileName = store.getFileName();
            helper = new FileBackupHelper(this, fileName);
            // The key embeds the file name, so a store with a different file name gets a different
            // key.
            addHelper("prefs_storage_"+fileName,helper);
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        synchronized (TagResolver.getLock()) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        synchronized (TagResolver.getLock()) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
