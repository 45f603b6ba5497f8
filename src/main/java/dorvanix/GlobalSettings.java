/*
 * Accessors for the app-wide settings in the default shared preferences. ClockAppContext reads
 * them for sounds, chime scheduling, home detection and the widget font scale. They are written
 * for the default tab, the home task and the last crash trace.
 */
package dorvanix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The global settings, kept in the default shared preferences.
 */
public class GlobalSettings {

    public final SharedPreferences prefs;

    public GlobalSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPrefsName(Context context) {
        // Matches the file name the default shared preferences use, the package name plus
        // "_preferences", so other code can open the same file by name.
        return context.getPackageName() + "_preferences";
    }

    public boolean isMuted() {
        return prefs.getBoolean("global_mute", false);
    }

    /** Options sound: the startup sound of the fullscreen clock and the settings. */
    public boolean isStartupEnabled() {
        return prefs.getBoolean("options_sound", true);
    }

    public boolean isStartupPlayed() {
        return prefs.getBoolean("startup_played", false);
    }

    public int getHourChimeCount() {
        // All three chime counts default to 0, and nextChimeMark schedules nothing while the hour
        // count is 0.
        return prefs.getInt("loop_hour_chime", 0);
    }

    public int getQuarterChimeCount() {
        return prefs.getInt("loop_hour_chime_15_45", 0);
    }

    public int getHalfHourChimeCount() {
        return prefs.getInt("loop_hour_chime_30", 0);
    }

    /** Widget font scale, stored as text such as "1.0". */
    public float getFontScale() {
        return Float.parseFloat(prefs.getString("font_scale", "1.0"));
    }

    public String defaultTab() {
        return prefs.getString("default_tab", null);
    }

    public void setDefaultTab(String tab) {
        prefs.edit().putString("default_tab", tab).apply();
    }

    public boolean isDetectHomeActive() {
        // On unless turned off; while it is on, getClockState also counts the recorded home task
        // as home.
        return prefs.getBoolean("detect_home", true);
    }

    public String getHomeTaskName() {
        return prefs.getString("home_task_name", null);
    }

    public void setHomeTaskName(String name) {
        prefs.edit().putString("home_task_name", name).apply();
    }

    public String getRecentExceptions() {
        return prefs.getString("recent_exceptions", null);
    }

    public void setRecentExceptions(String text) {
        // commit writes synchronously, unlike apply in the other setters, so the trace is saved
        // before DisplayUtils kills the process right after this call.
        prefs.edit().putString("recent_exceptions", text).commit();
    }
}
