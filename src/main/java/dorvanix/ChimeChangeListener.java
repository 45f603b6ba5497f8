/*
 * Hooks a chime preference so that any change reschedules the hour chime alarm through the
 * ClockAppContext of the settings screen.
 */
package dorvanix;

import android.preference.Preference;

import com.daldavo.a24clock.prefs.TabPrefsGlobalUI;

/**
 * Reschedules the hour chime when a chime setting changes.
 */
public class ChimeChangeListener implements Preference.OnPreferenceChangeListener {

    public final TabPrefsGlobalUI ui;

    public ChimeChangeListener(TabPrefsGlobalUI ui) {
        this.ui = ui;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        TabPrefsGlobalUI.getClockApp(ui).afterHourChime();
        // Returning true lets the preference keep the new value.
        return true;
    }
}
