/*
 * Checks, under Robolectric, how the backup agent is wired. It covers which helpers the agent
 * registers, that a backup waits for the lock PrefsStore writes under, and that TagResolver.flush
 * reaches the backup manager.
 */
package com.daldavo.a24clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;

import com.daldavo.a24clock.app.ClockBackupAgent;

import dorvanix.TagResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void agentRegistersHelpersForBothPrefsFilesAndTheStore() {
        ClockBackupAgent agent = Robolectric.setupBackupAgent(ClockBackupAgent.class);
        // Reads the agent's private dispatcher and its map of helpers by reflection, since neither
        // can be reached any other way.
        Map<String, Object> helpers = ReflectionHelpers.getField(
                ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        assertEquals(2, helpers.size());
        // One shared-preferences helper covers both the default preference file and the fullscreen
        // one.
        assertArrayEquals(new String[] {"com.dalrirel.a24clock_preferences", "fullscreen_preferences"},
                ReflectionHelpers.getField(helpers.get("shared_prefs"), "mPrefGroups"));
        // The store helper is keyed by "prefs_storage_" plus the store's file name. It must read
        // that file from the same files folder that PrefsStore writes to.
        Object store = helpers.get("prefs_storage_prefs_store.properties");
        assertArrayEquals(new String[] {"prefs_store.properties"},
                ReflectionHelpers.getField(store, "mFiles"));
        assertEquals(context.getFilesDir(), ReflectionHelpers.getField(store, "mFilesDir"));
    }

    @Test
    public void backupWaitsForTheLockTheAppWritesUnder() throws Exception {
        final ClockBackupAgent agent = Robolectric.setupBackupAgent(ClockBackupAgent.class);
        Thread backup = new Thread(() -> {
            try {
                agent.onBackup(null, BackupDataOutputFactory.newInstance(), null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // While the test holds the lock, the backup must still be blocked after 300 ms; once the
        // lock is released, it has 5 s to finish.
        synchronized (TagResolver.getLock()) {
            backup.start();
            backup.join(300);
            assertTrue(backup.isAlive());
        }
        backup.join(5000);
        assertFalse(backup.isAlive());
    }

    @Test
    public void flushTellsTheBackupManager() {
        BackupManager bm = new BackupManager(context);
        // A fresh backup manager shadow starts with no change recorded, so the flag can only come
        // from flush.
        assertFalse(shadowOf(bm).isDataChanged());
        new TagResolver(context).flush();
        assertTrue(shadowOf(bm).isDataChanged());
    }
}
