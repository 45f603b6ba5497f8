/*
 * Shows the global settings screen from a preference resource, wires change listeners to the font
 * scale and the three chime-loop preferences, and logs which settings changed when the screen
 * pauses. onCreate takes a snapshot of the current values into mInitialValues with fillPrefs.
 * onPause builds a second snapshot with the same method, logs each key whose value differs, and
 * flushes analytics. Released keys are tracked to open hidden test screens, and a menu entry opens
 * the feedback screen. The DisplayUtils helper lives from onCreate or onStart until onStop
 * releases it.
 */
package com.daldavo.a24clock.prefs;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.error.FeedbackReporterUI;
import com.daldavo.a24clock.ui.TestActivity;

import java.util.HashMap;
import java.util.Map;

import dorvanix.TagResolver;
import dorvanix.ClockAppContext;
import dorvanix.DisplayUtils;
import dorvanix.GlobalSettings;
import dorvanix.FontSizeFormatter;
import dorvanix.AnalyticsEvents;
import dorvanix.FontScaleChangeListener;
import dorvanix.ChimeChangeListener;

public class TabPrefsGlobalUI extends PreferenceActivity {

    public static final String TAG = TabPrefsGlobalUI.class.getSimpleName();
    private DisplayUtils mExceptionHandler;
    private ClockAppContext mClockApp;
    private GlobalSettings globalPrefs;

    /**
     * Snapshot taken at the end of onCreate, keyed by the names fillPrefs writes; onPause compares
     * its fresh snapshot against this one.
     */
    private Map<String, Object> mInitialValues = new HashMap<String, Object>();
    /**
     * Holds the last released key codes, one per byte, with the newest in the lowest byte. It
     * starts at zero, so its top byte is zero and neither sequence can match until four keys have
     * been released.
     */
    private int mKeySequence = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate. onStop releases it and sets it to null, and onStart builds
        // it again on the way back.
        mExceptionHandler = new DisplayUtils(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_prefs_global_ui);
        addPreferencesFromResource(R.xml.prefs_global);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mClockApp = ClockApp.getCore(this);
        globalPrefs = mClockApp.getGlobalSettings();

        // This is the only place the shown code sets a result, so the screen returns OK however
        // the user leaves it.
        setResultOk();

        // SliderPreference is checked first because it has its own setOnChangeListener. Any other
        // preference type gets the standard change listener, and a key that is not found is
        // skipped.
        Preference pref = findPreference("font_scale");
        FontScaleChangeListener fontScaleListener = new FontScaleChangeListener(this);
        if (pref instanceof SliderPreference) {
            ((SliderPreference) pref).setOnChangeListener(fontScaleListener);
        } else if (pref != null) {
            pref.setOnPreferenceChangeListener(fontScaleListener);
        }

        ChimeChangeListener chimeListener = new ChimeChangeListener(this);
        // The three chime-loop keys share one listener and are wired the same way as the font
        // scale.
        for (String key : new String[] {
                "loop_hour_chime",
                "loop_hour_chime_15_45",
                "loop_hour_chime_30",
        }) {
            pref = findPreference(key);
            if (pref instanceof SliderPreference) {
                ((SliderPreference) pref).setOnChangeListener(chimeListener);
            } else if (pref != null) {
                pref.setOnPreferenceChangeListener(chimeListener);
            }
        }

        // Must run after globalPrefs is set, because fillPrefs reads from it.
        fillPrefs(mInitialValues);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id is also used as the item id, which onOptionsItemSelected matches
        // on.
        menu.add(0, R.string.menu_report_feedback, 0, R.string.menu_report_feedback)
            .setIcon(R.drawable.ic_menu_feedback);

        return true;
    }

    /**
     * Keeps the last four released key codes and opens hidden test screens
     * when they spell TEST or WIDG.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The mask drops the oldest byte before the shift, so only four codes are kept. For
        // example, 0x00001122 followed by key 0x33 gives 0x00112233.
        mKeySequence = ((mKeySequence & 0xffffff) << 8) | keyCode;

        if (mKeySequence == 0x30212F30) { // T E S T
            Intent intent = new Intent(this, TestActivity.class);
            startActivity(intent);
        } else if (mKeySequence == 0x33252023) { // W I D G
            Intent intent = new Intent(this, WidgetPrefsUI.class);
            // WidgetPrefsUI treats -42 as its test id, so it skips the provider lookup and the
            // real install.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -42);
            startActivity(intent);
        }

        if (keyCode == KeyEvent.KEYCODE_R) {
            ClockApp.getCore(this).handleDebugKey();
            // no return (do not consume)
        }
        // Every release still goes to the default handling, including releases that completed a
        // sequence.
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the feedback entry returns false, so the framework can handle it.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.string.menu_report_feedback:
            openFeedbackReporter();
            break;
        default:
            handled = false;
        }
        return handled;
    }

    private void openFeedbackReporter() {
        Intent intent = new Intent(this, FeedbackReporterUI.class);
        startActivity(intent);
    }

    /** Set the result OK with the intent this activity was started with. */
    private void setResultOk() {
        setResult(RESULT_OK, getIntent());
    }

    /**
     * Returns the app core stored in onCreate; it is null if called before onCreate runs.
     */
    public static ClockAppContext getClockApp(TabPrefsGlobalUI ui) {
        return ui.mClockApp;
    }

    private void fillPrefs(Map<String, Object> map) {
        map.put("Pref_GlobalMute", globalPrefs.isMuted());
        map.put("Pref_OptionsSound", globalPrefs.isStartupEnabled());
        map.put("Pref_ChimeHour", globalPrefs.getHourChimeCount());
        map.put("Pref_Chime15_45", globalPrefs.getQuarterChimeCount());
        map.put("Pref_Chime30", globalPrefs.getHalfHourChimeCount());
        // Stored as the formatter's label, a dash, and the scale as a whole percentage; for
        // example, a scale of 1.5 ends in "-150". The int cast truncates rather than rounds.
        map.put("Pref_FontScale", String.format("%s-%d",
                FontSizeFormatter.format(globalPrefs.getFontScale()),
                (int)(100 * globalPrefs.getFontScale())));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A new TagResolver is created on every pause only to be flushed.
        new TagResolver(getApplicationContext()).flush();

        AnalyticsEvents analytics = mClockApp.getAnalytics();
        Map<String, Object> map = new HashMap<String, Object>();
        fillPrefs(map);

        // Report only the values that changed since the activity was created.
        for (String key : map.keySet()) {
            Object oldValue = mInitialValues.get(key);
            Object newValue = map.get(key);
            // A key that is missing from the first snapshot compares against null, so any non-null
            // value for it is logged. A null new value is never logged.
            if (newValue != null && !newValue.equals(oldValue)) {
                analytics.logPrefChange(key, newValue.toString());
            }
        }

        // Flushed once, after every changed key has been logged.
        analytics.flush();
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
        // onStop sets the helper to null, so a restart after a stop creates a fresh one before
        // super.onStart.
        if (mExceptionHandler == null) {
            mExceptionHandler = new DisplayUtils(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mExceptionHandler != null) {
            mExceptionHandler.release();
            mExceptionHandler = null;
        }
    }
}
