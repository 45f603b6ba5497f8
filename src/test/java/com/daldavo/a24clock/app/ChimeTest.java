/*
 * Tests hour chimes: a chime either travels as an intent through the widget receiver into
 * OneShotService, or is played directly with playHourChime. The test then reads the sounds
 * recorded in the shared plays list and the alarms held by the AlarmManager shadow. Loop counts
 * are written to the default preferences with setInt, so each test sets only the marks it needs.
 * The app, core and recording state come from SoundTouchTest.listen(), which must run before every
 * test.
 */
package com.daldavo.a24clock.app;

import static com.daldavo.a24clock.app.SoundTouchTest.ACTION;
import static com.daldavo.a24clock.app.SoundTouchTest.CLICK;
import static com.daldavo.a24clock.app.SoundTouchTest.alarm;
import static com.daldavo.a24clock.app.SoundTouchTest.core;
import static com.daldavo.a24clock.app.SoundTouchTest.listen;
import static com.daldavo.a24clock.app.SoundTouchTest.mute;
import static com.daldavo.a24clock.app.SoundTouchTest.plays;
import static com.daldavo.a24clock.app.SoundTouchTest.send;
import static com.daldavo.a24clock.app.SoundTouchTest.setInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import dorvanix.ClockAppContext;
import dorvanix.GlobalSettings;

/** Hour chimes through OneShotService and the core. */
@RunWith(RobolectricTestRunner.class)
public class ChimeTest {

    @Before
    public void setUp() {
        // listen() reassigns app and core and starts an empty plays list, so sounds from an
        // earlier test are never counted here.
        listen();
    }

    /**
     * Skips the receiver and service. Idling the main looper for one second lets each 100 ms sound
     * reach its 50 ms offset, where it is recorded.
     */
    static void chime(int mark) {
        Bundle extras = new Bundle();
        extras.putInt("mark", mark);
        OneShotService.playHourChime(core, extras);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void halfHourWithItsLoopsOffPlaysNothingButSchedulesTheNext() throws Exception {
        // Only the hour chime gets loops. The test expects mark 30 to play nothing because the
        // half-hour setting is left unset.
        setInt("loop_hour_chime", 2);
        send(new Intent(ACTION + "ACTION_HOUR_CHIME").putExtra("mark", 30));
        assertEquals(Collections.emptyList(), plays);
        // The next alarm carries mark 60 and a timeMs extra equal to its own trigger time. That
        // time falls on a 15-minute boundary, a multiple of 900000 ms.
        ScheduledAlarm next = alarm(ACTION + "ACTION_HOUR_CHIME");
        Intent intent = shadowOf(next.operation).getSavedIntent();
        assertEquals(60, intent.getIntExtra("mark", 0));
        assertEquals(next.triggerAtTime, intent.getLongExtra("timeMs", 0));
        assertEquals(0, next.triggerAtTime % (15 * 60000));
    }

    @Test
    public void marksPlayTheirLoopsOneToFourUnlessMuted() {
        // The assertion below wants five clicks from the three unmuted chimes. If :45 plays its 3
        // loops and the hour plays its 2, the value 5 for :30 adds none. The muted hour chime adds
        // none either.
        setInt("loop_hour_chime", 2);
        setInt("loop_hour_chime_15_45", 3);
        setInt("loop_hour_chime_30", 5);
        chime(45);
        chime(30);
        chime(60);
        mute();
        chime(60);
        assertEquals(Arrays.asList(CLICK, CLICK, CLICK, CLICK, CLICK), plays);
    }

    @Test
    public void nextChimeIsTheNextQuarterWithAChimeOn() {
        GlobalSettings settings = core.getGlobalSettings();
        // With every chime loop at its default, the result is 0.
        Calendar time = new GregorianCalendar(2024, 0, 1, 10, 7, 30);
        assertEquals(0, ClockAppContext.nextChimeMark(settings, time));
        setInt("loop_hour_chime", 1);
        // nextChimeMark also moves the calendar it is given, here from 10:07:30 forward to 11:00,
        // as the next line checks.
        assertEquals(60, ClockAppContext.nextChimeMark(settings, time));
        assertEquals(new GregorianCalendar(2024, 0, 1, 11, 0).getTime(), time.getTime());
        setInt("loop_hour_chime_15_45", 1);
        // A time exactly on :15 gives 45 and not 15, so a mark is only chosen when it lies
        // strictly ahead.
        time = new GregorianCalendar(2024, 0, 1, 10, 15, 0);
        assertEquals(45, ClockAppContext.nextChimeMark(settings, time));
        setInt("loop_hour_chime_30", 1);
        time = new GregorianCalendar(2024, 0, 1, 10, 15, 0);
        assertEquals(30, ClockAppContext.nextChimeMark(settings, time));

        // Scheduled while a chime is on, and nothing once all are off.
        core.afterHourChime();
        assertNotNull(alarm(ACTION + "ACTION_HOUR_CHIME"));
        // The alarm is gone after the hour chime is set to 0, even though the quarter and
        // half-hour settings are still 1.
        setInt("loop_hour_chime", 0);
        core.afterHourChime();
        assertNull(alarm(ACTION + "ACTION_HOUR_CHIME"));
    }
}
