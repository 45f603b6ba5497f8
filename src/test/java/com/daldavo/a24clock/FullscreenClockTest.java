/*
 * Tests the fullscreen clock screen under Robolectric with native graphics, so the digit bitmaps
 * are really drawn. Each test starts from the options screen, which must forward to the clock and
 * finish, then advances the main looper's fake clock so ticks can run. The tests cover 24- and
 * 12-hour display and how the AM/PM icon is fitted to the digits. They also cover the usage
 * seconds added to PrefsStore when the screen is left, and ticks pausing while the app core is
 * inactive. The rest cover the window flags and settings button after preferences change, the
 * startup sound, and the service that a tap on the digits starts.
 */
package com.daldavo.a24clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.dalrirel.a24clock.ClockGlobalOptionsUI;
import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.app.OneShotService;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.ui.FullscreenUI;
import com.daldavo.a24clock.ui.PrefsTabUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenClockTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Advances the paused main looper's clock by ms, running every task that falls due, such as
     * clock ticks.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<FullscreenUI> launch() {
        ClockGlobalOptionsUI start = Robolectric.buildActivity(ClockGlobalOptionsUI.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(FullscreenUI.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        ActivityController<FullscreenUI> c = Robolectric.buildActivity(FullscreenUI.class, next).setup();
        // 50 ms of looper time lets the first frame be drawn before the tests inspect it.
        idle(50);
        return c;
    }

    @Test
    public void startForwardsToTheClockThatShowsTheDigits() {
        FullscreenUI ui = launch().get();
        assertNotNull(((BitmapDrawable) ui.mDigitsView.getDrawable()).getBitmap());
        // In 24-hour mode, amPm stays 0 and the icon stays hidden.
        assertEquals(0, ui.mFrameState.amPm);
        assertEquals(View.INVISIBLE, ui.findViewById(R.id.am_pm_bmp).getVisibility());
        assertEquals(8, ui.mFrameState.text.length()); // HH:MM:SS
    }

    @Test
    public void twelveHourModeShowsAmOrPm() {
        // Written before launch so that the screen starts in 12-hour mode.
        context.getSharedPreferences("fullscreen_preferences", 0).edit()
                .putBoolean("fullscreen_12_hour", true).commit();
        FullscreenUI ui = launch().visible().get();
        idle(1000);
        // The expected half of the day comes from the real clock; the test expects a positive amPm
        // exactly in the morning.
        boolean am = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        assertEquals(am, ui.mFrameState.amPm > 0);
        ImageView amPm = ui.findViewById(R.id.am_pm_bmp);
        assertEquals(View.VISIBLE, amPm.getVisibility());
        assertEquals(am ? R.drawable.am_fs : R.drawable.pm_fs,
                shadowOf(amPm.getDrawable()).getCreatedFromResId());

        // The digits view fills the screen: the icon is fitted to about half the digits' height.
        Bitmap digits = ui.mFrameState.bitmap;
        float[] m = new float[9];
        amPm.getImageMatrix().getValues(m);
        // The shown height of the digits, with the bitmap scaled to the view's width. For example,
        // a 1200 px wide view showing an 800 by 200 bitmap shows it 300 px high.
        float digitsShown = ui.mDigitsView.getWidth() * (float) digits.getHeight() / digits.getWidth();
        // m[4] is the matrix's vertical scale, so this product is the icon's drawn height, which
        // must be more than a third of that height.
        assertTrue(m[4] * amPm.getDrawable().getIntrinsicHeight() > digitsShown / 3);
    }

    @Test
    public void amPmIconFitsOnceTheViewIsLaidOut() {
        FullscreenUI ui = launch().get();
        Bitmap digits = Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888);
        // With a zero-size layout nothing can be fitted yet, so fitting fails and mNeedsScaling
        // stays set for a later try.
        ui.mDigitsView.layout(0, 0, 0, 0);
        assertFalse(ui.fitAmPmIcon(digits));
        assertTrue(ui.mNeedsScaling);

        // a sixth of 300 is 50, below the 64 px icon: it is scaled down
        ui.mDigitsView.layout(0, 0, 1200, 300);
        assertTrue(ui.fitAmPmIcon(digits));
        assertFalse(ui.mNeedsScaling);
        assertEquals(ImageView.ScaleType.MATRIX, ui.mAmPmView.getScaleType());
        ui.mAmPmView.setImageResource(R.drawable.am_fs);
        float[] m = new float[9];
        ui.mAmPmView.getImageMatrix().getValues(m);
        // m[0] is the horizontal scale, and 50 / 64 is about 0.78.
        assertEquals(50f / 64f, m[0], 0.001f);
    }

    @Test
    public void leavingAddsTheWholeSecondsShown() throws Exception {
        ActivityController<FullscreenUI> c = launch();
        // The screen is shown for 3.5 s; pausing adds the 3 whole seconds and writes the store to
        // its file.
        idle(3500);
        c.pause();
        assertEquals(3, ClockApp.getCore(context).getPrefsStore().getLong("accum_fullscreen_s", 0));
        File file = new File(context.getFilesDir(), "prefs_store.properties");
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()))
                .contains("accum_fullscreen_s=3"));

        // under a second the interval stays open
        FullscreenUI ui = c.get();
        // Opens a new interval at the current uptime.
        ui.mResumeTime = SystemClock.uptimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        ui.accumulateUsage();
        assertTrue(ui.mResumeTime > 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1200));
        // 900 + 1200 = 2100 ms, so 2 whole seconds are added, giving 5, and the interval closes
        // with mResumeTime at 0.
        ui.accumulateUsage();
        assertEquals(0, ui.mResumeTime);
        assertEquals(5, ClockApp.getCore(context).getPrefsStore().getLong("accum_fullscreen_s", 0));
    }

    @Test
    public void ticksStopWhileTheScreenIsOff() {
        FullscreenUI ui = launch().get();
        idle(1000);
        // While the core is inactive, no tick message may stay queued after 1.1 s; once it is
        // active again, a tick must be queued within 1.2 s.
        ClockApp.getCore(context).setActive(false);
        idle(1100);
        assertFalse(ui.mUiHandler.hasMessages(FullscreenUI.TickCallback.MSG_ID));
        ClockApp.getCore(context).setActive(true);
        idle(1200);
        assertTrue(ui.mUiHandler.hasMessages(FullscreenUI.TickCallback.MSG_ID));
    }

    @Test
    public void settingsButtonOpensPrefsAndTheFlagsAreReappliedOnReturn() {
        FullscreenUI ui = launch().get();
        int flags = ui.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View button = ui.findViewById(R.id.pref_button);
        assertEquals(0.5f, button.getAlpha(), 0.001f);

        button.performClick();
        Intent prefs = shadowOf(ui).getNextStartedActivityForResult().intent;
        assertEquals(PrefsTabUI.class.getName(), prefs.getComponent().getClassName());

        // Changed while the preferences screen is open, as a user would change them there.
        context.getSharedPreferences("fullscreen_preferences", 0).edit()
                .putBoolean("fullscreen_show_notif", true)
                .putBoolean("fullscreen_show_tool", false)
                .putBoolean("fullscreen_keep_screen_on", false).commit();
        // An OK result must re-apply the options: the fullscreen and keep-screen-on flags are
        // cleared and the button is dimmed to 0.1.
        shadowOf(ui).receiveResult(prefs, Activity.RESULT_OK, prefs);
        assertEquals(0, ui.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, ui.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0.1f, button.getAlpha(), 0.001f);
    }

    @Test
    public void startupSoundPlaysOnceOnTheFirstDraw() {
        java.util.List<ShadowMediaPlayer> created = new java.util.ArrayList<>();
        // Every fake media source reports a length of 100 ms, and each player created is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
        ActivityController<FullscreenUI> c = launch();
        c.visible();
        idle(500);
        // Pausing and resuming draws the screen again, yet only one player, from startup_low, may
        // be made, and mPlaySound must end up cleared.
        c.pause().resume().visible();
        idle(500);
        assertEquals(1, created.size());
        assertEquals(R.raw.startup_low, created.get(0).getSourceResId());
        assertFalse(c.get().mPlaySound);
    }

    @Test
    public void tappingTheDigitsStartsTheTouchService() {
        FullscreenUI ui = launch().get();
        ui.mDigitsView.performClick();
        Intent service = shadowOf(ui.getApplication()).getNextStartedService();
        assertEquals(OneShotService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.daldavo.intent.action.ACTION_USER_CLOCK", service.getAction());
        // The test expects widget id -43 and the touch flag set on the service intent.
        assertEquals(-43, service.getIntExtra("appWidgetId", 0));
        assertTrue(service.getBooleanExtra("com.daldavo.extra.TOUCH_NO_EE", false));
    }
}
