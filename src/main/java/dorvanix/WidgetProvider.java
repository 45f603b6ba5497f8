/*
 * Lists each widget receiver class once and keeps a count of the widgets each one currently has.
 * The count changes only as a side effect of getWidgetIds, which asks the widget manager for the
 * receiver's ids. reset either recounts through the running clock thread's manager or, when no
 * thread is running, sets the count to zero.
 */
package dorvanix;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.dalrirel.a24clock.ClockWidgetReceiver;
import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2_2x1;
import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2_3x1;
import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2_4x1;
import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2_4x2;

/**
 * One widget receiver class and the count of its widgets.
 */
public class WidgetProvider {

    /**
     * Static, so the counts last for the whole process.
     */
    public static final WidgetProvider[] ALL = {
            new WidgetProvider(ClockWidgetReceiver.class),
            new WidgetProvider(ClockWidgetReceiver2_2x1.class),
            new WidgetProvider(ClockWidgetReceiver2_3x1.class),
            new WidgetProvider(ClockWidgetReceiver2_4x1.class),
            new WidgetProvider(ClockWidgetReceiver2_4x2.class),
    };

    public final Class<?> receiverClass;
    /**
     * Volatile, because the count can be written from the clock thread and read on other threads.
     */
    private volatile int widgetCount;

    public WidgetProvider(Class<?> receiverClass) {
        this.receiverClass = receiverClass;
    }

    /** The size of a receiver's widgets: the suffix of its class name, 2x1 without one. */
    public static String getSizeName(String className) {
        int i = className.lastIndexOf('_');
        // For example, "ClockWidgetReceiver2_4x2" gives "4x2", and a name with no underscore gives
        // "2x1".
        return i < 0 ? "2x1" : className.substring(i + 1);
    }

    public Class<?> getReceiverClass() {
        return receiverClass;
    }

    public int getWidgetCount() {
        return widgetCount;
    }

    /** The ids of this receiver's widgets; they are counted too. */
    public int[] getWidgetIds(AppWidgetManager widgetManager, ClockAppContext core) {
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(core.getContext(), receiverClass));
        // A null id array counts as zero but is still returned as null.
        widgetCount = ids == null ? 0 : ids.length;
        return ids;
    }

    /** Counts this receiver's widgets again while the clock runs, else clears the count. */
    public void reset() {
        // Read once into a local, so the instance cannot turn null between the check and its use.
        WidgetClockThread thread = WidgetClockThread.instance;
        if (thread == null) {
            widgetCount = 0;
        } else {
            getWidgetIds(thread.widgetManager, thread.controller);
        }
    }
}
