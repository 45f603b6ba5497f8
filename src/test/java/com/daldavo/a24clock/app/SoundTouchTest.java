/*
 * Holds the Robolectric helpers that the chime and daily tests share, along with the touch-sound
 * tests. listen() makes every MediaPlayer last 100 ms and append its raw resource id to plays at
 * 50 ms. send() passes an intent through the widget receiver and runs the OneShotService it starts
 * until the service stops itself. alarm(), setInt() and mute() read scheduled alarms and write
 * preferences. Tests seed OneShotService.random so that a touch plays either its sound loops or
 * the easter egg.
 */
package com.daldavo.a24clock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dalrirel.a24clock.ClockWidgetReceiver;
import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.ui.FullscreenUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dorvanix.ClockAppContext;

/** Touch sounds through OneShotService and the core; holds the chime and daily tests' helpers. */
@RunWith(RobolectricTestRunner.class)
public class SoundTouchTest {

    /**
     * Action names are appended to this prefix, as in ACTION + "ACTION_HOUR_CHIME".
     */
    static final String ACTION = "com.daldavo.intent.action.";
    static final String EXTRA = "com.daldavo.extra.";
    /**
     * The sound that both touches and chimes are expected to record.
     */
    static final int CLICK = R.raw.clockeffect_2sec_b;

    /** The raw sounds played, one entry per play of each player. */
    static List<Integer> plays;

    static Application app;
    static ClockAppContext core;

    @Before
    public void setUp() {
        listen();
    }

    /** Every sound lasts 100 ms and notes each of its plays at 50 ms. */
    static void listen() {
        app = RuntimeEnvironment.getApplication();
        core = ClockApp.getCore(app);
        plays = new ArrayList<>();
        // Keys are player hash plus uptime. One player looping twice fires at two different
        // uptimes, gives two keys and so two entries, while a repeat at the same instant is
        // dropped.
        final Set<String> seen = new HashSet<>();
        final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(100, 0);
        // The shadow may deliver one offset event more than once at the same instant.
        info.scheduleEventAtOffset(50, (mp, smp) -> {
            if (seen.add(mp.hashCode() + "@" + SystemClock.uptimeMillis())) {
                plays.add(smp.getSourceResId());
            }
        });
        // Every data source gets the same info, so any sound has the same timing whatever its
        // resource.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> info);
    }

    /** Sends the intent as the widget receiver gets it and runs the service until it stops. */
    static void send(Intent intent) throws InterruptedException {
        // The intent is given an explicit class and handed straight to onReceive. The service
        // intent the receiver starts is then taken from the shadow's started-service queue.
        new ClockWidgetReceiver().onReceive(app, intent.setClass(app, ClockWidgetReceiver.class));
        OneShotService service = Robolectric.buildService(OneShotService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Polls at most 1000 times. Each pass sleeps 10 ms of real time and advances the looper by
        // 100 ms, so the wait is capped at about 10 s of real time and 100 s of looper time.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The extra second lets sounds still playing after the stop reach their recording offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The alarm that broadcasts the action, or null. */
    static ScheduledAlarm alarm(String action) {
        // Matches on the action of each alarm's saved intent and returns the first match.
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    static void setInt(String key, int value) {
        // commit() writes synchronously, so code reading the preference right after sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, value).commit();
    }

    static void mute() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("global_mute", true).commit();
    }

    @Test
    public void touchOnWidgetPlaysItsLoopsThenWakesTheClock() throws Exception {
        // Widget 7's own preference file asks for two sound loops, which the test expects as two
        // clicks.
        app.getSharedPreferences("widget_preferences_7", 0).edit().putInt("widget_sound", 2).commit();
        // With seed 0 the touch plays its loops and not the easter egg, as the two-click assertion
        // shows.
        OneShotService.random.setSeed(0);
        send(new Intent(ACTION + "ACTION_USER_CLOCK").putExtra("appWidgetId", 7));
        assertEquals(Arrays.asList(CLICK, CLICK), plays);
        // After the sounds, the next service started is ClockService.
        assertEquals(ClockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void easterEggShowsItsToastThenTheServiceEnds() throws Exception {
        // This seed makes the draw play the easter sound, as the assertion on plays shows.
        OneShotService.random.setSeed(4640);
        send(new Intent(ACTION + "ACTION_USER_CLOCK").putExtra("appWidgetId", 7));
        assertEquals(Arrays.asList(R.raw.easter), plays);
        assertEquals(app.getString(R.string.easter_egg_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchRules() {
        // The same draw that plays the easter egg plays the touch sound under TOUCH_NO_EE.
        Bundle fullscreen = new Bundle();
        fullscreen.putInt("appWidgetId", -43);
        fullscreen.putBoolean(EXTRA + "TOUCH_NO_EE", true);
        OneShotService.random.setSeed(4640);
        // With TOUCH_NO_EE set, handleTouch returns false for this draw.
        assertFalse(OneShotService.handleTouch(core, fullscreen));
        // Mute is set before the looper idles. The single expected click shows that the sound
        // already started still plays and the muted call adds none.
        mute();
        OneShotService.handleTouch(core, fullscreen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(CLICK), plays);

        // A launcher is not recorded; another top task is, and an opening widget opens the clock.
        Bundle widget = new Bundle();
        widget.putInt("appWidgetId", 8);
        widget.putString(EXTRA + "TOP_TASK_NAME", "com.android.launcher3");
        // A launcher top task is not saved as the home task.
        OneShotService.handleTouch(core, widget);
        assertNull(core.getGlobalSettings().getHomeTaskName());
        // Widget 8 is set to open fullscreen, so the next touch must also start FullscreenUI.
        app.getSharedPreferences("widget_preferences_8", 0).edit()
                .putBoolean("widget_open_fullscreen", true).commit();
        widget.putString(EXTRA + "TOP_TASK_NAME", "org.example.home");
        // A non-launcher top task is saved as the home task and reported to analytics under its
        // name.
        OneShotService.handleTouch(core, widget);
        assertEquals("org.example.home", core.getGlobalSettings().getHomeTaskName());
        assertTrue(core.getAnalytics().sent.contains("event App/CustomHomeTask org.example.home"));
        assertEquals(FullscreenUI.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A preview only plays: nothing is recorded or opened.
        widget.putString(EXTRA + "TOP_TASK_NAME", "org.example.other");
        // With PREVIEW_SOUND_ONLY set, the home task keeps its old value and no activity is
        // started.
        widget.putBoolean(EXTRA + "PREVIEW_SOUND_ONLY", true);
        OneShotService.handleTouch(core, widget);
        assertEquals("org.example.home", core.getGlobalSettings().getHomeTaskName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
