/*
 * Exercises the tabbed settings screen and its preference pages, checking that what each page
 * writes is what GlobalSettings, FullscreenSettings and the clock read back. Each page is built as
 * its own activity from the Intent the tab host holds for it. Rows are tapped through the page's
 * ListView, which needs the page visible and the looper idled so the rows exist. Analytics lines
 * and backup notices appear once a page pauses, so the tests pause the page before checking them.
 * A menu item and a hidden key sequence start the feedback, test and widget-preview screens.
 */
package com.daldavo.a24clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.error.FeedbackReporterUI;
import com.daldavo.a24clock.prefs.SliderPreference;
import com.daldavo.a24clock.prefs.TabPrefsFullscreenUI;
import com.daldavo.a24clock.prefs.TabPrefsGlobalUI;
import com.daldavo.a24clock.prefs.WidgetPrefsUI;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.ui.FullscreenUI;
import com.daldavo.a24clock.ui.PrefsTabUI;
import com.daldavo.a24clock.ui.TabIntroUI;
import com.daldavo.a24clock.ui.TabUptimeUI;
import com.daldavo.a24clock.ui.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dorvanix.AppLogTags;
import dorvanix.FullscreenSettings;
import dorvanix.GlobalSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row i of a preference screen, as a finger on the list would. */
    private static void tap(PreferenceActivity ui, int i) {
        // getChildAt counts only laid-out rows, so i must be a row currently on screen. The page
        // must have been made visible and idled first.
        ListView list = ui.getListView();
        list.performItemClick(list.getChildAt(i), i, i);
        // Lets change listeners and posted updates run before the caller checks state.
        idle();
    }

    private static Intent tabIntent(PrefsTabUI tabs, String tag) {
        // Reads back the Intent a tab was created with, so the test can build that page itself
        // with the same extras.
        return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    @Test
    public void settingsButtonOpensTheTabsThatKeepTheChosenTab() {
        FullscreenUI clock = Robolectric.buildActivity(FullscreenUI.class).setup().get();
        clock.findViewById(R.id.pref_button).performClick();
        Intent open = shadowOf(clock).getNextStartedActivity();
        // Built from the Intent the clock's button started, so any extras it carries reach the tab
        // screen.
        PrefsTabUI tabs = Robolectric.buildActivity(PrefsTabUI.class, open).setup().get();
        assertNotNull(tabs.getActionBar().getCustomView());
        // With no saved tab and no extra, the "global" tab is selected.
        assertEquals("global", tabs.getTabHost().getCurrentTabTag());
        Class<?>[] screens = {TabPrefsGlobalUI.class, TabPrefsFullscreenUI.class,
                TabIntroUI.class, TabUptimeUI.class};
        String[] tags = {"global", "fullscreen", "about", "uptime"};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(screens[i].getName(), tabIntent(tabs, tags[i]).getComponent().getClassName());
        }

        // Switching tabs saves the tag. GlobalSettings reads it back, and a fresh PrefsTabUI with
        // no extra reopens on it.
        tabs.getTabHost().setCurrentTabByTag("uptime");
        GlobalSettings settings = new GlobalSettings(tabs);
        assertEquals("uptime", settings.defaultTab());
        PrefsTabUI again = Robolectric.buildActivity(PrefsTabUI.class).setup().get();
        assertEquals("uptime", again.getTabHost().getCurrentTabTag());
        // A "default_tab" extra takes precedence over the saved tag.
        PrefsTabUI asked = Robolectric.buildActivity(PrefsTabUI.class,
                new Intent().putExtra("default_tab", "about")).setup().get();
        assertEquals("about", asked.getTabHost().getCurrentTabTag());
    }

    @Test
    public void fullscreenTabWritesWhatTheClockReads() {
        ActivityController<FullscreenUI> clock = Robolectric.buildActivity(FullscreenUI.class).setup();
        clock.get().findViewById(R.id.pref_button).performClick();
        Intent open = shadowOf(clock.get()).getNextStartedActivity();
        PrefsTabUI tabs = Robolectric.buildActivity(PrefsTabUI.class, open).setup().get();
        ActivityController<TabPrefsFullscreenUI> tab = Robolectric.buildActivity(
                TabPrefsFullscreenUI.class, tabIntent(tabs, "fullscreen")).setup().visible();
        idle();
        // Row indices follow the order of preferences on the fullscreen page.
        tap(tab.get(), 1); // status bar
        tap(tab.get(), 3); // 12-hour
        tap(tab.get(), 4); // touch sound: Once -> Twice
        // Pausing the page is what produces the analytics line checked below.
        tab.pause();

        FullscreenSettings fs = new FullscreenSettings(tabs);
        assertTrue(fs.isShowNotif());
        assertTrue(fs.is12HourMode());
        assertEquals(2, fs.getSound());
        assertTrue(tab.get().clockApp.getAnalytics().sent.contains("pref Pref_FullScreenSound=2"));

        tabs.finish();
        // Hands the tab screen's result back to the clock as Android would, so the clock
        // re-applies its settings. With the status bar turned on, FLAG_FULLSCREEN must be cleared.
        shadowOf(clock.get()).receiveResult(open, shadowOf(tabs).getResultCode(),
                shadowOf(tabs).getResultIntent());
        int flags = clock.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void globalTabStepsTheChimeAndReportsTheChange() {
        ActivityController<TabPrefsGlobalUI> c =
                Robolectric.buildActivity(TabPrefsGlobalUI.class).setup().visible();
        TabPrefsGlobalUI ui = c.get();
        idle();
        // Each entry is a pair whose second element is the label, and the five entries cover
        // counts 0 to 4.
        SliderPreference hour = (SliderPreference) ui.findPreference("loop_hour_chime");
        assertEquals(5, hour.entries.length);
        assertEquals("4 times", hour.entries[4].getSecond());
        // The half-hour chime stays disabled while the hour chime count is 0.
        assertFalse(ui.findPreference("loop_hour_chime_30").isEnabled());

        // One tap on row 2 steps the hour chime from 0 to 1. That enables the half-hour chime and
        // schedules an alarm.
        tap(ui, 2);
        assertEquals(1, new GlobalSettings(ui).getHourChimeCount());
        assertTrue(ui.findPreference("loop_hour_chime_30").isEnabled());
        AlarmManager am = (AlarmManager) ui.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());

        // Pausing sends the analytics line and tells BackupManager that the data changed.
        c.pause();
        assertTrue(ClockApp.getCore(ui).getAnalytics().sent.contains("pref Pref_ChimeHour=1"));
        assertTrue(shadowOf(new BackupManager(ui)).isDataChanged());

        shadowOf(ui).clickMenuItem(R.string.menu_report_feedback);
        assertEquals(FeedbackReporterUI.class.getName(),
                shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
        // Saved before the key sequence so the step in AppLogTags' mode can be checked at the end.
        int mode = AppLogTags.getMode();
        for (int k : new int[] {KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_S,
                KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_D,
                KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_R}) {
            // Only key-up events are fed, one per key. The full sequence starts TestActivity and
            // then WidgetPrefsUI with widget id -42, and it advances the log mode.
            ui.onKeyUp(k, new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        Intent widg = shadowOf(ui).getNextStartedActivity(); // the latest first
        assertEquals(WidgetPrefsUI.class.getName(), widg.getComponent().getClassName());
        assertEquals(-42, widg.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        Intent test = shadowOf(ui).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        TestActivity screen = Robolectric.buildActivity(TestActivity.class, test).setup().get();
        // TestActivity shows the current resource configuration as text after a "Config:" line.
        assertEquals("Config:\n" + screen.getResources().getConfiguration() + "\n",
                ((android.widget.TextView) screen.findViewById(R.id.text)).getText().toString());
        // The mode cycles through 0 to 3, so from 3 it goes back to 0.
        assertEquals((mode + 1) % 4, AppLogTags.getMode());
    }

    @Test
    public void sliderWrapsAndToggleInvertsItsDependents() {
        TabPrefsGlobalUI ui = Robolectric.buildActivity(TabPrefsGlobalUI.class).setup().visible().get();
        idle();
        // Five taps from count 0 step through 1, 2, 3 and 4, then wrap back to 0.
        for (int i = 0; i < 5; i++) {
            tap(ui, 2);
        }
        assertEquals(0, new GlobalSettings(ui).getHourChimeCount());

        // A slider of a single entry shows it and keeps it on a tap.
        SliderPreference hour = (SliderPreference) ui.findPreference("loop_hour_chime");
        // Truncates the slider to a single entry, then getView rebinds the row so the slider uses
        // the shorter list.
        hour.entries = java.util.Arrays.copyOf(hour.entries, 1);
        hour.getView(null, ui.getListView());
        tap(ui, 2);
        assertEquals("0", hour.getValue());

        assertTrue(ui.findPreference("options_sound").isEnabled());
        // Checking mute disables both the sound options and the hour chime.
        tap(ui, 0); // mute on
        assertTrue(new GlobalSettings(ui).isMuted());
        assertFalse(ui.findPreference("options_sound").isEnabled());
        assertFalse(ui.findPreference("loop_hour_chime").isEnabled());
    }
}
