/*
 * Installs itself as the process-wide default uncaught exception handler for an activity, stacking
 * with other instances. Each constructor pushes onto held; release removes the instance and hands
 * over to the newest one left, or restores the handler found before the first. On a crash it logs
 * the trace and stores the trace's hash as lastErrorCode. It also saves the trace text in the
 * global settings, starts FeedbackReporterUI in a new task and kills the process.
 */
package dorvanix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.daldavo.a24clock.error.FeedbackReporterUI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The exception handler of an activity: while held, an uncaught exception is saved to the
 * recent exceptions and opens the force-close report.
 */
public class DisplayUtils implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "@@" + DisplayUtils.class.getSimpleName();

    /** The code of the last error caught, 0 for none. */
    public static volatile int lastErrorCode;

    /** The helpers held now, the newest last. */
    private static final List<DisplayUtils> held = new ArrayList<DisplayUtils>();
    /** The handler that was there before the first helper now held. */
    private static Thread.UncaughtExceptionHandler previous;

    public final Activity activity;

    public DisplayUtils(Activity activity) {
        this.activity = activity;
        synchronized (held) {
            if (held.isEmpty()) {
                // Only the first holder records the outside handler, so nested holders never save
                // one another as previous.
                previous = Thread.getDefaultUncaughtExceptionHandler();
            }
            held.add(this);
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public static int getErrorCode(Activity activity) {
        // The activity is not read; the code is shared by all callers.
        return lastErrorCode;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Uncaught exception", e);
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // The code is the hash of the full trace text, so the same trace always gives the same
        // code.
        lastErrorCode = sw.toString().hashCode();
        new GlobalSettings(activity).setRecentExceptions(sw.toString());

        Intent intent = new Intent(activity, FeedbackReporterUI.class);
        intent.putExtra(FeedbackReporterUI.exceptionExtraKey, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        // The main thread is gone: the report runs in a new process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Hands over to the newest helper still held, or, once none is, to the previous handler. */
    public void release() {
        synchronized (held) {
            held.remove(this);
            if (held.isEmpty()) {
                Thread.setDefaultUncaughtExceptionHandler(previous);
            } else if (Thread.getDefaultUncaughtExceptionHandler() == this) {
                Thread.setDefaultUncaughtExceptionHandler(held.get(held.size() - 1));
            }
        }
    }
}
