/*
 * Reads one widget's options from its own private preferences file, named after the widget id.
 */
package dorvanix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of one widget, one preferences file per widget id.
 */
public class WidgetSettings {

    public final int widgetId;
    public final SharedPreferences prefs;

    public WidgetSettings(Context context, int widgetId) {
        this.widgetId = widgetId;
        prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    public String getPrefsName() {
        // Widget id 7, for example, uses the file "widget_preferences_7".
        return "widget_preferences_" + widgetId;
    }

    /** Touch sound loops, 0 for none. */
    public int getTouchSoundCount() {
        // With nothing stored, a touch plays one loop.
        return prefs.getInt("widget_sound", 1);
    }

    public boolean isOpenFullscreen() {
        return prefs.getBoolean("widget_open_fullscreen", false);
    }

    public boolean is12HourMode() {
        return prefs.getBoolean("widget_12_hour", false);
    }
}
