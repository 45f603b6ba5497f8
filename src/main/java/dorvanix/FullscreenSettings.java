/*
 * Read-only accessors for the fullscreen clock's settings, kept in their own private preferences
 * file; each has a default that is used when the key was never written.
 */
package dorvanix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The fullscreen clock settings, kept in "fullscreen_preferences".
 */
public class FullscreenSettings {

    public final SharedPreferences prefs;

    public FullscreenSettings(Context context) {
        prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    public static String getPrefsName() {
        return "fullscreen_preferences";
    }

    /** Show the status bar. */
    public boolean isShowNotif() {
        return prefs.getBoolean("fullscreen_show_notif", false);
    }

    /** Show the settings icon. */
    public boolean isShowTool() {
        return prefs.getBoolean("fullscreen_show_tool", true);
    }

    public boolean isKeepScreenOn() {
        return prefs.getBoolean("fullscreen_keep_screen_on", true);
    }

    public boolean is12HourMode() {
        return prefs.getBoolean("fullscreen_12_hour", false);
    }

    /** Touch sound loops, 0 for none. */
    public int getSound() {
        // Defaults to 1 loop when the key was never set.
        return prefs.getInt("fullscreen_sound", 1);
    }

    /** Font scale, stored as text such as "1.0". */
    public float getFontScale() {
        // Stored text that is not a number makes parseFloat throw NumberFormatException; an unset
        // key parses as 1.0.
        return Float.parseFloat(prefs.getString("fullscreen_font_scale", "1.0"));
    }
}
