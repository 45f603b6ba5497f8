/*
 * Edits the fullscreen clock settings kept in the fullscreen_preferences file and reports which of
 * them changed. onCreate binds the screen to that file, sets the result to OK, attaches a
 * font-scale listener, and takes a snapshot of the values with fillPrefs. onPause runs a
 * ClockSync, builds a second snapshot the same way, and tracks each key whose value differs before
 * flushing the editor. An ActivityLifecycleHelper lives from onCreate or onStart until onStop
 * releases it.
 */
package com.daldavo.a24clock.pub.prefs;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;

import java.util.HashMap;
import java.util.Map;

import dorvanix.ClockSync;
import dorvanix.ClockAppContext;
import dorvanix.ActivityLifecycleHelper;
import dorvanix.AlarmSettings;
import dorvanix.FontScaleFormatter;
import dorvanix.PrefsEditor;
import dorvanix.FullscreenFontScaleListener;

public class TabPrefsFullscreenUI extends PreferenceActivity {

    public static final String TAG = TabPrefsFullscreenUI.class.getSimpleName();
    private ClockAppContext mClockApp;
    private AlarmSettings mFullscreenPrefs;
    private ActivityLifecycleHelper mHelper;
    /**
     * Raw map keyed by the names fillPrefs writes; onPause compares its fresh snapshot against it.
     */
    private Map mInitialValues = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mHelper = new ActivityLifecycleHelper(this);
        super.onCreate(savedInstanceState);

        // Must come before addPreferencesFromResource, so the screen reads and writes the
        // fullscreen file.
        getPreferenceManager().setSharedPreferencesName("fullscreen_preferences");

        setContentView(R.layout.tab_prefs_fullscreen_ui);
        addPreferencesFromResource(R.xml.prefs_fullscreen);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mClockApp = ClockApp.getAppContext(this);
        // Supplies the values that fillPrefs records in both snapshots.
        mFullscreenPrefs = new AlarmSettings(getApplicationContext());

        finishWithIntent();

        Preference pref = findPreference("fullscreen_font_scale");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new FullscreenFontScaleListener(this));
        }

        fillPrefs(mInitialValues);
    }

    /** Set the result OK with the intent this activity was started with. */
    private void finishWithIntent() {
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
    }

    public static ClockAppContext getClockApp(TabPrefsFullscreenUI ui) {
        return ui.mClockApp;
    }

    private void fillPrefs(Map map) {
        map.put("Pref_FullScreenToolIcon", mFullscreenPrefs.getToolIcon());
        map.put("Pref_FullScreenNotifBar", mFullscreenPrefs.getNotifBar());
        map.put("Pref_FullScreenSound", mFullscreenPrefs.getSound());
        map.put("Pref_FullScreen12Hour", mFullscreenPrefs.get12Hour());
        // Same label-dash-percent form as the global screen: a scale of 1.5 ends in "-150", and
        // the int cast truncates.
        map.put("Pref_FullScreenFontScale", String.format("%s-%d",
                FontScaleFormatter.format(mFullscreenPrefs.getFontScale()),
                (int) (100 * mFullscreenPrefs.getFontScale())));
    }

    @Override
    protected void onPause() {
        super.onPause();

        (new ClockSync(getApplicationContext())).sync();

        PrefsEditor pe = mClockApp.getPrefsEditor();
        Map map = new HashMap();
        fillPrefs(map);

        // Report only the values that changed since the activity was created.
        for (Object o : map.keySet()) {
            // The map is raw, so keys come back as Object and are turned into strings for the
            // lookup.
            String key = o.toString();
            Object oldValue = mInitialValues.get(key);
            Object newValue = map.get(key);
            // A key missing from the first snapshot compares against null and is tracked. A null
            // new value is never tracked.
            if (newValue != null && !newValue.equals(oldValue)) {
                pe.trackPref(key, newValue.toString());
            }
        }

        pe.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return new Object();
    }

    @Override
    protected void onStart() {
        // onStop sets the helper to null, so a restart after a stop builds a fresh one before
        // super.onStart.
        if (mHelper == null) {
            mHelper = new ActivityLifecycleHelper(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mHelper != null) {
            mHelper.release();
            mHelper = null;
        }
    }
}
