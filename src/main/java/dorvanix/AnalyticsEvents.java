/*
 * Records analytics lines in memory and writes them to the debug log in batches. logEvent,
 * sendScreen and logPrefChange each format one line with an "event", "screen" or "pref" prefix and
 * append it through add, which also counts it in pending. flush then logs only the lines added
 * since the last flush and sets the count back to zero. Recording and flushing are synchronized on
 * the instance, so calls from several threads keep sent and pending in step.
 */
package dorvanix;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service: no service is reached. Events, screens and changed
 * preferences are kept in {@link #sent} and written to the log by {@link #flush()}.
 */
public class AnalyticsEvents {

    public static final String TAG = "@@" + AnalyticsEvents.class.getSimpleName();

    /** Events. */
    public static final class Event {
        public static final String Widget_Actions_Created = "Widget/Actions/Created";
        public static final String Widget_Actions_Deleted = "Widget/Actions/Deleted";
        public static final String Widget_Actions_Touched = "Widget/Actions/Touched";
        public static final String Widget_Actions_EasterEgg = "Widget/Actions/EasterEgg";
        public static final String App_CustomHomeTask = "App/CustomHomeTask";
        public static final String App_DailyPing = "App/DailyPing";
        public static final String Feedback_Report = "Feedback/Report";
    }

    /** Screens. */
    public static final class Screen {
        public static final String Fullscreen_UI = "Fullscreen_UI";
        public static final String Prefs_Tab_UI = "Prefs_Tab_UI";
        public static final String Feedback_UI = "Feedback_UI";
        public static final String Widget_Pref_UI = "Widget_Pref_UI";
    }

    /** All that was recorded, in order. */
    public final List<String> sent = new ArrayList<String>();
    /**
     * Count of lines at the end of sent that are not yet logged; flush starts at sent.size() -
     * pending, so with 5 lines recorded and 2 pending it logs indices 3 and 4.
     */
    public int pending;

    public synchronized void logEvent(String event, String... values) {
        // Values follow the event name, each after one space, so logEvent("A", "x", "y") records
        // "event A x y".
        StringBuilder sb = new StringBuilder("event ").append(event);
        for (String v : values) {
            sb.append(' ').append(v);
        }
        add(sb.toString());
    }

    public synchronized void sendScreen(String screen) {
        add("screen " + screen);
    }

    public synchronized void logPrefChange(String key, String value) {
        add("pref " + key + "=" + value);
    }

    public synchronized void flush() {
        for (int i = sent.size() - pending; i < sent.size(); i++) {
            Log.d(TAG, sent.get(i));
        }
        pending = 0;
    }

    public void pause() {
        flush();
    }

    private void add(String line) {
        sent.add(line);
        pending++;
    }
}
