/*
 * Keeps the app's counters as string properties, loaded once from a file in the app's files folder
 * and written back whole by commit. The typed getters and setters work only on the in-memory
 * values, under this object's monitor. File reads and writes also hold TagResolver's lock, which
 * the backup agent waits on. Nothing reaches the file until commit, which then tells the backup
 * manager.
 */
package dorvanix;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Counters of the app (uptimes, issue ids, daily pings) kept in one file of the app's
 * files folder, written out by {@link #commit(Context)}.
 */
public class PrefsStore {

    public static final String TAG = "@@" + PrefsStore.class.getSimpleName();

    public final Properties values = new Properties();

    public PrefsStore(Context context) {
        synchronized (TagResolver.getLock()) {
            File file = new File(context.getFilesDir(), getFileName());
            // A missing file is not an error: the store just starts empty.
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    values.load(in);
                } catch (IOException e) {
                    // A failed read is only logged, and whatever Properties loaded before the
                    // error stays in the store.
                    Log.w(TAG, "Reading " + file + " failed", e);
                }
            }
        }
    }

    /** The store's file name, relative to the app's files folder. */
    public String getFileName() {
        return "prefs_store.properties";
    }

    public synchronized long getLong(String key, long defValue) {
        String v = values.getProperty(key);
        // A stored value that is not a decimal long makes parseLong throw NumberFormatException.
        return v == null ? defValue : Long.parseLong(v);
    }

    public synchronized void putLong(String key, long value) {
        values.setProperty(key, Long.toString(value));
    }

    public synchronized int getInt(String key, int defValue) {
        return (int) getLong(key, defValue);
    }

    public synchronized void putInt(String key, int value) {
        putLong(key, value);
    }

    public synchronized String getString(String key) {
        return values.getProperty(key);
    }

    public synchronized void putString(String key, String value) {
        values.setProperty(key, value);
    }

    /** Writes the store out and tells the backup manager. */
    public void commit(Context context) {
        synchronized (TagResolver.getLock()) {
            File file = new File(context.getFilesDir(), getFileName());
            try (OutputStream out = new FileOutputStream(file)) {
                // Locking this inside the shared lock stops puts from other threads from changing
                // the values while they are being written.
                synchronized (this) {
                    values.store(out, null);
                }
            } catch (IOException e) {
                Log.w(TAG, "Writing " + file + " failed", e);
            }
        }
        // Runs after the shared lock is released, and runs even when the write failed.
        new TagResolver(context).flush();
    }
}
