/*
 * Holds a debug mode shared by the whole process, which ClockAppContext.handleDebugKey cycles,
 * plus a check of the device's API level.
 */
package dorvanix;

import android.content.Context;
import android.os.Build;

/**
 * API level checks and the debug mode that the R key steps.
 */
public class AppLogTags {

    public static final String TAG = "@@" + AppLogTags.class.getSimpleName();

    /** 0 is off; 1 to 3 are debug modes. */
    public static volatile int mode;

    public static boolean isAtLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static int getMode() {
        return mode;
    }

    public static boolean isDebug(Context context) {
        // The context is not read; the result depends only on mode.
        return mode != 0;
    }
}
