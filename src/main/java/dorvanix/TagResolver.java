/*
 * Holds the one lock shared by PrefsStore's file reads and writes and by the backup agent. It also
 * asks Android to schedule a backup after the stored data changes.
 */
package dorvanix;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Holds the lock shared with the backup agent and tells Android's backup manager that
 * data changed.
 */
public class TagResolver {

    public static final String TAG = "@@" + TagResolver.class.getSimpleName();

    public static final Object LOCK = new Object();

    public final Context context;

    public TagResolver(Context context) {
        this.context = context;
    }

    public static Object getLock() {
        return LOCK;
    }

    /** The app's own log tag. */
    public String getTag() {
        return TAG;
    }

    public void flush() {
        // Each call only marks the data as changed; the system decides when the backup runs.
        new BackupManager(context).dataChanged();
    }
}
