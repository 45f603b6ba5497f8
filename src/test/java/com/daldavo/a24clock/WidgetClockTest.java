/*
 * Tests the home-screen clock widgets end to end: the providers and their receivers, the
 * ClockService that starts a WidgetClockThread, the thread's refresh and uptime counting, and the
 * WidgetPrefsUI configure screen. The widget manager is driven through Robolectric's shadow, which
 * binds ids to receiver classes and reads back the views the app pushes. Time and the top task are
 * faked: the system clock is moved to absolute elapsed times, and the running-task list decides
 * whether home is on top. Some tests let the thread run on its own, while others call one pass at
 * a time so counters can be checked step by step.
 */
package com.daldavo.a24clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ImageView;

import com.dalrirel.a24clock.ClockWidgetReceiver;
import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.app.ClockService;
import com.daldavo.a24clock.app.OneShotService;
import com.daldavo.a24clock.prefs.WidgetPrefsUI;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2_2x1;
import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2_3x1;
import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2_4x1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import dorvanix.ClockAppContext;
import dorvanix.PrefsStore;
import dorvanix.WidgetClockThread;
import dorvanix.WidgetProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetClockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    /**
     * The app's shared core, which holds the settings, the PrefsStore and the analytics record the
     * tests read.
     */
    private final ClockAppContext core = ClockApp.getCore(app);

    /** Records the ids given back to the host. */
    @Implements(AppWidgetHost.class)
    public static class DeletingHost extends ShadowAppWidgetHost {
        /**
         * Static because Robolectric creates the shadow instance itself, so the test holds no
         * reference to it.
         */
        static final List<Integer> deleted = new ArrayList<Integer>();

        @Implementation
        protected void deleteAppWidgetId(int id) {
            // Records the id instead of releasing it, so the test sees which ids the configure
            // screen gives back.
            deleted.add(id);
        }
    }

    /** Puts the home screen or another app on top, as the system does. */
    private void atHome(boolean home) {
        // The home check compares this package name with the top task's package, so the two are
        // set together.
        core.getGlobalSettings().setHomeTaskName("home.app");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = home ? new ComponentName("home.app", "home.app.Home")
                : new ComponentName("other.app", "other.app.Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
    }

    /** The host drops the widget, then sends its receiver the delete and disable broadcasts. */
    private void delete(int id, Class<?> receiver) {
        ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(awm), "widgetInfos")).remove(id);
        ComponentName cn = new ComponentName(app, receiver);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(cn));
        // Delivers both broadcasts before the caller checks the thread or the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bind(int id, Class<?> receiver) {
        shadowOf(awm).bindAppWidgetId(id, new ComponentName(app, receiver));
    }

    private static void at(long elapsedMs) {
        // Converts the absolute time into a step from the current elapsed time, so tests can name
        // points such as 95_000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(elapsedMs - SystemClock.elapsedRealtime()));
    }

    /** One pass of the clock thread, driven from the test. */
    private static void pass(WidgetClockThread t) {
        // The thread is never started here. Each pass runs on the test thread, so the test decides
        // exactly when time moves.
        t.wakeUp();
        t.onRun();
    }

    private static int amPm(View widget) {
        return widget.findViewById(R.id.am_pm_bmp).getVisibility();
    }

    private Intent nextOneShot() {
        // Idles first so that pending broadcasts and posted work have issued their service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (!OneShotService.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    private Intent configure(int id) {
        return new Intent(app, WidgetPrefsUI.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    @Test
    public void addedWidgetShowsTheTimeAndInstallUpdatesIt() throws Exception {
        ComponentName cn = new ComponentName(app, ClockWidgetReceiver2_4x1.class);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        info.label = "24 Clock 4x1";
        shadowOf(awm).addInstalledProvider(info);
        // Id 7 is bound to the 4x1 receiver before the update is sent, as a home screen does.
        shadowOf(awm).bindAppWidgetId(7, cn);
        atHome(true);

        // The host's update starts the clock service, whose thread draws the time.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ClockService.class.getName(), start.getComponent().getClassName());
        ServiceController<ClockService> service =
                Robolectric.buildService(ClockService.class, start).create().startCommand(0, 1);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("clock"));
        WidgetClockThread thread = WidgetClockThread.instance;
        // Drawing happens on the thread, so the test polls for up to 200 × 50 ms = 10 s until a
        // view for id 7 appears.
        for (int i = 0; i < 200 && shadowOf(awm).getViewFor(7) == null; i++) {
            Thread.sleep(50);
        }
        // The service is destroyed and the thread joined, with a 5 s limit, before the widget view
        // is read.
        service.destroy();
        thread.join(5000);
        View widget = shadowOf(awm).getViewFor(7);
        assertNotNull(((BitmapDrawable) ((ImageView) widget.findViewById(R.id.digits)).getDrawable()).getBitmap());
        // With default settings the widget is 24-hour, so the AM/PM marker is hidden.
        assertEquals(View.GONE, amPm(widget));

        // Configure: the preview follows the widget's 12-hour setting; Install pushes it.
        WidgetPrefsUI ui = Robolectric.buildActivity(WidgetPrefsUI.class, configure(7)).setup().get();
        ((CheckBoxPreference) ui.findPreference("widget_12_hour")).setChecked(true);
        // The preview updates on the next tick, so a second passes before the marker is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, amPm(ui.findViewById(R.id.clock_root)));
        ui.findViewById(R.id.clock_root).performClick();
        // Touching the preview starts OneShotService to play the touch sound only.
        assertTrue(nextOneShot().getBooleanExtra("com.daldavo.extra.PREVIEW_SOUND_ONLY", false));
        ui.findViewById(R.id.install).performClick();
        // Install returns RESULT_OK with the widget id, which the host needs, and pushes the
        // 12-hour view to id 7.
        assertEquals(Activity.RESULT_OK, shadowOf(ui).getResultCode());
        assertEquals(7, shadowOf(ui).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(core.getAnalytics().sent.contains("event Widget/Actions/Created ClockWidgetReceiver2_4x1"));
        widget = shadowOf(awm).getViewFor(7);
        assertEquals(View.VISIBLE, amPm(widget));
        // The marker keeps its width beside the digits at each size of the widget XMLs.
        float dp = app.getResources().getDisplayMetrics().density;
        // Each pair is a width and height in dp, scaled by density to pixels before measuring.
        for (int[] size : new int[][] {{146, 72}, {220, 72}, {294, 72}, {294, 146}}) {
            widget.measure(View.MeasureSpec.makeMeasureSpec((int) (size[0] * dp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (size[1] * dp), View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
            ImageView marker = widget.findViewById(R.id.am_pm_bmp);
            assertEquals(marker.getDrawable().getIntrinsicWidth(), marker.getWidth());
            assertTrue(widget.findViewById(R.id.digits).getWidth() > 0);
        }

        // A touch on the widget goes through its receiver to OneShotService.
        widget.findViewById(R.id.widget_root).performClick();
        // The click goes through the receiver, which starts OneShotService with the action, the
        // widget id and the top task's package.
        Intent touch = nextOneShot();
        assertEquals("com.daldavo.intent.action.ACTION_USER_CLOCK", touch.getAction());
        assertEquals(7, touch.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("home.app", touch.getStringExtra("com.daldavo.extra.TOP_TASK_NAME"));
    }

    @Test
    public void providersCountTheirWidgetsAndNameTheirSizes() {
        // Id 1 uses ClockWidgetReceiver, while ids 2 and 3 share the 2x1 receiver.
        bind(1, ClockWidgetReceiver.class);
        bind(2, ClockWidgetReceiver2_2x1.class);
        bind(3, ClockWidgetReceiver2_2x1.class);
        List<String> sizes = new ArrayList<String>();
        for (WidgetProvider wp : WidgetProvider.ALL) {
            sizes.add(WidgetProvider.getSizeName(wp.getReceiverClass().getName()));
            // Asking each provider for its ids also fills in the counts read below.
            wp.getWidgetIds(awm, core);
        }
        assertEquals(Arrays.asList("2x1", "2x1", "3x1", "4x1", "4x2"), sizes);
        assertEquals(2, WidgetProvider.ALL[1].getWidgetCount());
        // The total is 1 + 2 = 3 across the providers.
        assertEquals(3, WidgetClockThread.countAllWidgets());
        // onDeleted is called directly, without a broadcast, and it reports the deletion to
        // analytics.
        new ClockWidgetReceiver2_2x1().onDeleted(app, new int[] {3});
        assertEquals(0, WidgetClockThread.countAllWidgets());
        assertTrue(core.getAnalytics().sent.contains("event Widget/Actions/Deleted"));
    }

    @Test
    public void threadRefreshesByStepsAndCountsUptime() {
        // Built on a created service but never started, so only pass drives it.
        WidgetClockThread t = new WidgetClockThread(
                Robolectric.buildService(ClockService.class).create().get());
        bind(5, ClockWidgetReceiver2_3x1.class);
        bind(6, ClockWidgetReceiver2_3x1.class);
        at(95_000);
        pass(t);
        // 95 s falls in 30 s slot 3, since 95 / 30 rounds down to 3.
        assertEquals(3, t.lastMinuteSlot);
        at(110_000);
        pass(t);
        // Same 30 s slot: the step grows, nothing is drawn yet.
        assertEquals(10, t.refreshStepSeconds);
        assertNull(shadowOf(awm).getViewFor(5));
        at(120_000);
        // Several passes at 120 s let the step settle at its 30 s cap.
        for (int i = 0; i < 5; i++) {
            pass(t);
        }
        // Next slot: the widgets are drawn and counted; the step stops at 30 s.
        assertEquals(4, t.lastMinuteSlot);
        assertEquals(24, t.nextSaveSlot);
        assertEquals(2, t.widgetCount);
        assertNotNull(shadowOf(awm).getViewFor(6));
        assertEquals(30, t.refreshStepSeconds);

        // Home comes on top: a pass inside the slot checks the top task again.
        atHome(true);
        // This pass only notices that home is on top, and the next pass starts counting.
        at(121_000);
        pass(t);
        // At home every pass draws and the home interval opens; 2.5 s count 2 s times 2 widgets.
        at(122_500);
        pass(t);
        assertEquals(0, t.refreshStepSeconds);
        assertEquals(4, core.getPrefsStore().getLong("accum_weighted_uptime_s", 0));
        // The 2.5 s since 120 s are counted as whole seconds, so the tick time moves to 122_000
        // and the half second carries over to the next count.
        assertEquals(122_000, t.lastTickTime);

        // Leaving home closes it: 10 s at home, 10.5 s more times 2 widgets.
        atHome(false);
        at(132_500);
        pass(t);
        // 132.5 − 122 = 10.5 s counts as 10 widget seconds. The weighted counter adds 10 × 2 = 20
        // to its 4, giving 24.
        assertEquals(10, core.getPrefsStore().getLong("accum_widget_s", 0));
        assertEquals(24, core.getPrefsStore().getLong("accum_weighted_uptime_s", 0));

        // Written out a minute after the first change.
        at(182_500);
        pass(t);
        // A new PrefsStore reads only what was saved, so these values prove the write and not just
        // the in-memory count. 182.5 s is 60 s after the change at 122.5 s.
        assertEquals(24, new PrefsStore(app).getLong("accum_weighted_uptime_s", 0));
        assertEquals(10, new PrefsStore(app).getLong("accum_widget_s", 0));
    }

    @Test
    public void clockStopsWithNoWidgetLeft() throws Exception {
        ClockService service = Robolectric.buildService(ClockService.class).create().get();
        bind(1, ClockWidgetReceiver.class);
        bind(4, ClockWidgetReceiver2_4x1.class);

        // Screen off: the thread sleeps; deleting one size keeps it for the other, deleting the
        // last widget stops it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off makes the core inactive before the thread is started.
        assertFalse(core.isActive());
        WidgetClockThread.startClock(service);
        WidgetClockThread t = WidgetClockThread.instance;
        delete(1, ClockWidgetReceiver.class);
        // Deleting the widget bound to ClockWidgetReceiver leaves the 4x1 one, so the same thread
        // keeps running.
        assertSame(t, WidgetClockThread.instance);
        assertTrue(t.isAlive());
        delete(4, ClockWidgetReceiver2_4x1.class);
        // With the last widget gone the thread ends, and the service reports it stopped itself
        // once the looper runs.
        t.join(5000);
        assertFalse(t.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Screen on, at home: a pass finding no widget stops the thread and the service.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(core.isActive());
        atHome(true);
        // Both ids were deleted above, so the fresh thread finds no widget.
        service = Robolectric.buildService(ClockService.class).create().get();
        WidgetClockThread.startClock(service);
        t = WidgetClockThread.instance;
        t.join(5000);
        assertFalse(t.isAlive());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void restartBeforeTheOldThreadEndsKeepsTheNewThreadAndService() throws Exception {
        ClockService service = Robolectric.buildService(ClockService.class).create().get();
        bind(1, ClockWidgetReceiver.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        WidgetClockThread.startClock(service);
        WidgetClockThread old = WidgetClockThread.instance;

        // Stopped by the receiver, started again by the service before the old thread ends.
        WidgetClockThread t;
        // Holding LOCK makes the stop and the restart both happen before the old thread can react,
        // as when a receiver and the service race.
        synchronized (WidgetClockThread.LOCK) {
            WidgetClockThread.stopClock(null);
            WidgetClockThread.startClock(service);
            t = WidgetClockThread.instance;
        }
        // The old thread ends on its own, while the new instance stays registered and the service
        // is not stopped.
        old.join(5000);
        assertFalse(old.isAlive());
        assertSame(t, WidgetClockThread.instance);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Stops the second thread so it does not outlive the test.
        WidgetClockThread.stopClock(null);
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    @Config(shadows = DeletingHost.class)
    public void leavingWithoutInstallCancelsAndDeletesTheId() {
        bind(9, ClockWidgetReceiver2_2x1.class);
        // Another screen on top keeps the id; Back deletes it.
        ActivityController<WidgetPrefsUI> c =
                Robolectric.buildActivity(WidgetPrefsUI.class, configure(9)).setup().pause().stop();
        assertTrue(DeletingHost.deleted.isEmpty());
        c.restart().resume().get().onBackPressed();
        // After Back, the pause and stop return RESULT_CANCELED with id 9 and delete the id
        // through the host.
        c.pause().stop();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        assertEquals(9, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(Collections.singletonList(9), DeletingHost.deleted);

        // Test id -42 (global settings): no provider, and no widget is installed.
        WidgetPrefsUI ui = Robolectric.buildActivity(WidgetPrefsUI.class, configure(-42)).setup().get();
        ui.findViewById(R.id.install).performClick();
        // Install shows a toast instead of pushing a widget, and the result stays canceled.
        assertEquals("Test Install", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ui).getResultCode());
    }
}
