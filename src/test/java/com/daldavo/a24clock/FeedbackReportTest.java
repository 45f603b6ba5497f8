/*
 * Drives the feedback reporter end to end under Robolectric: from the settings menu, through the
 * choice of report type and the user's text, to the generated report. With a mail app installed,
 * the report is sent as an email whose subject and body carry the issue id, a per-report counter
 * kept in PrefsStore and the current settings. With no mail app, it opens in the viewer screen
 * instead. The last test checks that leaving the screen while a report is being built leaves it
 * ready for a new one. CrashReportTest reuses generate.
 */
package com.daldavo.a24clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.error.FeedbackReporterUI;
import com.daldavo.a24clock.error.FeedbackViewUI;
import com.daldavo.a24clock.prefs.TabPrefsGlobalUI;
import com.daldavo.a24clock.pub.app.ClockApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import dorvanix.PrefsStore;
import dorvanix.TagResolver;

/** The feedback reporter as the global settings menu opens it, and its viewer. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackReportTest {

    /** Opens the reporter from the global settings menu and fills in the user page. */
    static ActivityController<FeedbackReporterUI> openFromSettings(int type, String text) {
        // The reporter is started only through the settings screen's menu, so the intent it
        // receives is the real one.
        TabPrefsGlobalUI prefs = Robolectric.buildActivity(TabPrefsGlobalUI.class).setup().get();
        shadowOf(prefs).clickMenuItem(R.string.menu_report_feedback);
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        ActivityController<FeedbackReporterUI> c = Robolectric.buildActivity(FeedbackReporterUI.class, intent).setup();
        FeedbackReporterUI ui = c.get();
        ui.findViewById(type).performClick();
        // Choosing a type alone must not enable Next; Next needs the user's text as well.
        assertFalse(ui.findViewById(R.id.next).isEnabled());
        ((EditText) ui.findViewById(R.id.user_text)).setText(text);
        ui.findViewById(R.id.next).performClick();
        return c;
    }

    /** Presses Generate and waits for the report to be sent; gives the started activity. */
    static Intent generate(Activity ui) throws InterruptedException {
        ui.findViewById(R.id.generate).performClick();
        // Polls up to 200 times at 50 ms, about 10 s in all. Each round idles the main looper so
        // that results posted from the generator thread can run, and the loop stops as soon as the
        // screen is finishing.
        for (int i = 0; i < 200 && !ui.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null if nothing was started in that time.
        return shadowOf(ui).getNextStartedActivity();
    }

    @Test
    public void userReportIsSentByEmailWithTheSettingsInIt() throws Exception {
        // Chime loops of 2 and 7 show up below as Twice and as Unknown, since 7 is above the 4 the
        // report lists.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("loop_hour_chime", 2).putInt("loop_hour_chime_30", 7).commit();
        ShareUiTest.app("com.example.mail", "Mail", "message/rfc822");
        // With checks on, starting an activity that nothing resolves fails, so the mail app
        // registered above must be what receives the email.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        FeedbackReporterUI ui = openFromSettings(R.id.radio_err, "The chime rings twice.").get();
        assertEquals("file:///android_asset/feedback_report.html", shadowOf(ui.webView).getLastLoadedUrl());
        for (Locale locale : new Locale[] {Locale.FRANCE, new Locale("pt_BR"), new Locale("fil")}) {
            Locale.setDefault(locale); // no page in these languages: the default one
            assertEquals("feedback_report.html", ui.resolveLocalizedPage("feedback_report"));
        }
        assertEquals(View.VISIBLE, ui.webView.getVisibility());
        Intent sent = generate(ui);
        String id = ClockApp.getCore(ui).getIssueId();
        assertEquals("com.example.mail", sent.resolveActivity(ui.getPackageManager()).getPackageName());
        assertArrayEquals(new String[] {"24clock-feedback@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The first report gets counter 1 after the issue id, which the stored iss_id_count
        // confirms below.
        assertEquals("[24 Clock] User Error Report [" + id + "-1]", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("24 Clock feedback report\n\n\n## Report Type: User Error Report"
                + "\n\n## User Comments:\nThe chime rings twice.\n\n## App: 24 Clock 1.0 [1]\n"));
        assertTrue(body, body.contains("## Issue Id: " + id + " - 1\n"));
        // Settings that were never written, here the quarter-hour chimes, show as Off with 0.
        assertTrue(body, body.contains("Hour's Up Mode: 00=Twice (2 of 4), 30=Unknown (7 of 4), 15/45=Off (0 of 4)\n"));
        assertEquals(1, new PrefsStore(ui).getInt("iss_id_count", 0));
    }

    @Test
    public void withNoMailAppTheReportOpensInTheViewer() throws Exception {
        // No mail app is registered here, so sending must fall back to the viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PrefsStore store = ClockApp.getCore(RuntimeEnvironment.getApplication()).getPrefsStore();
        // Set to 41, so this report must be numbered 42 in the subject.
        store.putInt("iss_id_count", 41);

        Intent view = generate(openFromSettings(R.id.radio_fr, "Add a date.").get());
        FeedbackViewUI viewer = Robolectric.buildActivity(FeedbackViewUI.class, view).setup().get();
        String text = ((EditText) viewer.findViewById(R.id.report_text)).getText().toString();
        assertTrue(text, text.startsWith("To: 24clock-feedback@example.com\nSubject: [24 Clock] User Feature "
                + "Request [" + store.getString("issue_id") + "-42]\n\n24 Clock feedback report\n"));
        viewer.findViewById(R.id.close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void leavingWhileTheReportIsMadeLetsANewOneStartOnReturn() throws Exception {
        ActivityController<FeedbackReporterUI> c = openFromSettings(R.id.radio_err, "Leaving.");
        FeedbackReporterUI ui = c.get();
        Thread generator;
        // The report waits at the issue counter's commit until the screen has been left.
        synchronized (TagResolver.getLock()) {
            ui.findViewById(R.id.generate).performClick();
            // The generator thread is found by its name, which must be "ReportGenerator", while it
            // is blocked on the lock.
            generator = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("ReportGenerator")).findFirst().get();
            // The screen pauses and stops while the report is still waiting, which is the case
            // under test.
            c.pause().stop();
        }
        // Once the lock is released the generator can finish, and the join gives it up to 10 s.
        generator.join(10000);
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // On return the screen must be ready again: Generate enabled, progress hidden, nothing
        // sent and the screen not finishing.
        assertTrue(ui.findViewById(R.id.generate).isEnabled());
        assertEquals(View.GONE, ui.findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(ui).getNextStartedActivity());
        assertFalse(ui.isFinishing());
    }
}
