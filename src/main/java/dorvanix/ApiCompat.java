/*
 * A process-wide singleton that wraps the file permission and bitmap density calls behind one
 * shared instance.
 */
package dorvanix;

import android.graphics.Bitmap;

import java.io.File;

/**
 * File and bitmap calls of newer APIs.
 */
public class ApiCompat {

    private static final ApiCompat INSTANCE = new ApiCompat();

    public static ApiCompat getInstance() {
        return INSTANCE;
    }

    /** Makes a file readable (and executable) by all, or by its owner only; true on success. */
    public boolean setFilePermissions(File file, boolean readable, boolean executable) {
        // The && stops early: if making the file readable fails, the executable flag is never
        // changed and false is returned.
        return file.setReadable(readable, false) && file.setExecutable(executable, false);
    }

    public void setBitmapDensity(Bitmap bitmap, int density) {
        bitmap.setDensity(density);
    }
}
