/*
 * Tests the daily ping: the ACTION_JOURNALIERE intent goes through the widget receiver into
 * OneShotService. The test then reads what the service stored, the alarm it set and the analytics
 * it sent. The app and core come from SoundTouchTest.listen().
 */
package com.daldavo.a24clock.app;

import static com.daldavo.a24clock.app.SoundTouchTest.ACTION;
import static com.daldavo.a24clock.app.SoundTouchTest.alarm;
import static com.daldavo.a24clock.app.SoundTouchTest.app;
import static com.daldavo.a24clock.app.SoundTouchTest.core;
import static com.daldavo.a24clock.app.SoundTouchTest.listen;
import static com.daldavo.a24clock.app.SoundTouchTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorvanix.DailyWorker;
import dorvanix.PrefsStore;

/** The daily ping through OneShotService and the core. */
@RunWith(RobolectricTestRunner.class)
public class DailyWorkerTest {

    @Before
    public void setUp() {
        listen();
    }

    @Test
    public void dailyActionWritesBothTimesAndSchedulesTheNext() throws Exception {
        // The app's start set the first one going, none being due yet.
        assertNotNull(alarm(ACTION + "ACTION_JOURNALIERE"));

        // send() returns only once the service has stopped itself, so the writes and the new alarm
        // are already done.
        send(new Intent(ACTION + "ACTION_JOURNALIERE"));
        // A new PrefsStore on the app context reads back the values the service saved.
        PrefsStore written = new PrefsStore(app);
        long last = written.getLong("daily_ping_last_ts", 0);
        long next = written.getLong("daily_ping_next_ts", 0);
        assertTrue(last > 0);
        // next must be exactly one DailyWorker.DAY_MS after last, and the rescheduled alarm must
        // fire at next.
        assertEquals(last + DailyWorker.DAY_MS, next);
        assertEquals(next, alarm(ACTION + "ACTION_JOURNALIERE").triggerAtTime);
        assertTrue(core.getAnalytics().sent.contains("event App/DailyPing"));
    }
}
