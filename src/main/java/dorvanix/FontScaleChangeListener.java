/*
 * Hooks the font scale preference so that any change makes ClockAppContext rebuild the views of
 * every placed widget.
 */
package dorvanix;

import android.preference.Preference;

import com.daldavo.a24clock.prefs.TabPrefsGlobalUI;

/**
 * Redraws the widgets when the font scale changes.
 */
public class FontScaleChangeListener implements Preference.OnPreferenceChangeListener {

    public final TabPrefsGlobalUI ui;

    public FontScaleChangeListener(TabPrefsGlobalUI ui) {
        this.ui = ui;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        TabPrefsGlobalUI.getClockApp(ui).onFontScaleChanged();
        // Returning true lets the preference keep the new value.
        return true;
    }
}
