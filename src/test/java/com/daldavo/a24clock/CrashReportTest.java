/*
 * Runs the app's crash path under Robolectric. An exception on the main looper of an open screen
 * must finish the screen, kill the process, save the stack trace to global settings and start the
 * feedback reporter in force-close mode. The report that reporter generates must carry the saved
 * text. Both tests also check that the default uncaught exception handler comes back once every
 * screen has stopped, whatever order the screens pause and stop in.
 */
package com.daldavo.a24clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.error.FeedbackReporterUI;
import com.daldavo.a24clock.ui.TabUptimeUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import dorvanix.GlobalSettings;

/** An exception on the main thread of a screen opens the force-close report. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsSavedAndOpensTheForceCloseReport() throws Exception {
        // Kept so the test can check that the chain of installed handlers unwinds back to it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<TabUptimeUI> screen = Robolectric.buildActivity(TabUptimeUI.class).setup();
        new Handler(Looper.getMainLooper()).post(() -> {
            throw new IllegalStateException("tick failed");
        });
        try {
            // Idling runs the posted task, and its exception comes out of idle here instead of
            // killing a thread.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalStateException e) {
            // As on a device: the dying main thread hands its exception to the default handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
        }
        assertTrue(screen.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The saved text must begin with the exception's class and message line.
        String saved = new GlobalSettings(screen.get()).getRecentExceptions();
        assertTrue(saved, saved.startsWith("java.lang.IllegalStateException: tick failed\n"));

        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        // The extra marks the reporter as opened for a crash rather than from the menu.
        assertTrue(intent.getBooleanExtra(FeedbackReporterUI.exceptionExtraKey, false));
        ActivityController<FeedbackReporterUI> report = Robolectric.buildActivity(FeedbackReporterUI.class, intent).setup();
        FeedbackReporterUI ui = report.get();
        assertEquals(View.GONE, ui.findViewById(R.id.prev).getVisibility()); // nor the user page

        Intent sent = FeedbackReportTest.generate(ui);
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("## Report Type: Exception Report (Force Close)\n## App: "));
        // The report must quote the saved exceptions exactly.
        assertTrue(body, body.contains("## Recent Exceptions ##\n\n" + saved));

        // Each screen's handler gives the previous one back when it stops.
        report.pause().stop();
        screen.pause().stop();
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void handlerFromBeforeIsBackOnceEveryScreenHasLeft() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A screen opens a second one; Back returns to the first, which the user then leaves.
        ActivityController<TabUptimeUI> first = Robolectric.buildActivity(TabUptimeUI.class).setup();
        // The first screen is paused before the second is set up and stopped after it, the order
        // Android uses when a new screen opens on top.
        first.pause();
        ActivityController<FeedbackReporterUI> second = Robolectric.buildActivity(FeedbackReporterUI.class).setup();
        first.stop();
        second.pause();
        // The first screen stopped while the second was on top, and it resumes before the second
        // stops; the original handler must still come back at the end.
        first.restart().resume();
        second.stop().destroy();
        first.pause().stop().destroy();
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
