/*
 * Preference screen for the fullscreen clock settings, stored in the "fullscreen_preferences"
 * file. onCreate loads the preference XML, sets a RESULT_OK result and tells the app core when the
 * font scale changes. It also snapshots the current settings through fillPrefValues. Each onPause
 * takes a fresh snapshot, logs every key whose value differs from the first one to analytics, then
 * flushes. An exception handler is created in onCreate or onStart and released in onStop.
 */
package com.daldavo.a24clock.prefs;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;

import java.util.HashMap;
import java.util.Map;

import dorvanix.AnalyticsEvents;
import dorvanix.ClockAppContext;
import dorvanix.DisplayUtils;
import dorvanix.FontSizeFormatter;
import dorvanix.FullscreenSettings;
import dorvanix.TagResolver;

public class TabPrefsFullscreenUI extends PreferenceActivity {

    public static final String TAG = "@@" + TabPrefsFullscreenUI.class.getSimpleName();

    public final static String Pref_FullScreenFontScale = "Pref_FullScreenFontScale";
    public final static String Pref_FullScreenSound = "Pref_FullScreenSound";
    public final static String Pref_FullScreenToolIcon = "Pref_FullScreenToolIcon";
    public final static String Pref_FullScreenNotifBar = "Pref_FullScreenNotifBar";
    public final static String Pref_FullScreen12Hour = "Pref_FullScreen12Hour";

    public ClockAppContext clockApp;
    public DisplayUtils exceptionHandler;
    public FullscreenSettings prefsHelper;
    public Map<String, Object> initialValues = new HashMap<String, Object>();

    /** Fill map with key=pref value */
    public final void fillPrefValues(Map<String, Object> prefs) {
        // Values are read through FullscreenSettings, so the snapshot reflects what is stored
        // rather than what the screen widgets show.
        prefs.put(Pref_FullScreenToolIcon, prefsHelper.isShowTool());
        prefs.put(Pref_FullScreenNotifBar, prefsHelper.isShowNotif());
        prefs.put(Pref_FullScreenSound, prefsHelper.getSound());
        prefs.put(Pref_FullScreen12Hour, prefsHelper.is12HourMode());
        // we report the friendly version
        prefs.put(Pref_FullScreenFontScale,
                String.format("%s-%d",
                        FontSizeFormatter.format(prefsHelper.getFontScale()),
                        (int)(prefsHelper.getFontScale() * 100f)));
    }

    public final void setResultOk() {
        // The caller receives its own launch intent back with RESULT_OK.
        setResult(RESULT_OK, getIntent());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this can be early so prepare the handler now
        exceptionHandler = new DisplayUtils(this);

        super.onCreate(savedInstanceState);
        // This must come before addPreferencesFromResource so that the preferences read and write
        // this file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("fullscreen_preferences");

        setContentView(R.layout.tab_prefs_fullscreen_ui);
        addPreferencesFromResource(R.xml.prefs_fullscreen);

        // always use the music volume on the hardware side-keys for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        clockApp = ClockApp.getCore(this);
        prefsHelper = new FullscreenSettings(getApplicationContext());
        // The result is set up front, so leaving the screen by any path still returns RESULT_OK.
        setResultOk();

        Preference pref = findPreference("fullscreen_font_scale");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The listener runs before the new value is persisted, and returning true lets
                    // the change be saved.
                    clockApp.onFontScaleChanged();
                    return true;
                }
            });
        }

        // read initial map
        fillPrefValues(initialValues);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        new TagResolver(getApplicationContext()).flush();

        // report any change
        AnalyticsEvents analytics = clockApp.getAnalytics();

        Map<String, Object> currentValues = new HashMap<String, Object>();
        fillPrefValues(currentValues);
        // Entries with a null new value are skipped. Boxed values compare by equals, so true
        // against true counts as no change. The initial map is filled only in onCreate, so a
        // change appears again at every later pause.
        for (String key : currentValues.keySet()) {
            Object oldVal = initialValues.get(key);
            Object newVal = currentValues.get(key);
            if (newVal != null && !newVal.equals(oldVal)) {
                analytics.logPrefChange(key, newVal.toString());
            }
        }

        // Flushed on every pause, after all changes have been logged.
        analytics.flush();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // A new empty object is retained, so nothing is carried across a configuration change
        // through it.
        return new Object();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // The handler is released in onStop, so create it again if needed.
        if (exceptionHandler == null) {
            exceptionHandler = new DisplayUtils(this);
        }
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // The handler is released only after the superclass has stopped.
        super.onStop();
        // This helps making sure we remove the handler.
        if (exceptionHandler != null) {
            exceptionHandler.release();
            exceptionHandler = null;
        }
    }

}
