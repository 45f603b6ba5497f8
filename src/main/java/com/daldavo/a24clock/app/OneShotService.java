package com.daldavo.a24clock.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.ui.FullscreenUI;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import dorvanix.AnalyticsEvents;
import dorvanix.ClockAppContext;
import dorvanix.DailyWorker;
import dorvanix.FullscreenSettings;
import dorvanix.GlobalSettings;
import dorvanix.ServiceHelper;
import dorvanix.WidgetClockThread;
import dorvanix.WidgetSettings;

/**
 * OneShotService
 *
 * A service intended to handle various OneShot operations.
 *
 * <ul>
 * <li> onStart considers the intent to get the requested operation
 * and parameters. The name of the operation is the action of the intent.
 * <li> onStart creates a new thread that will handle the requested
 * operation. This thread will eventually quietly die.
 * <li> the thread will stop the service when there are no threads running.
 * </ul>
 */
public class OneShotService extends Service {

    public static final String TAG =
        "@@" + OneShotService.class.getSimpleName();

    /** A counter set to contain the number of running threads. */
    public static final AtomicInteger runningCount = new AtomicInteger();

    /** Random used for easter egg. */
    public static final Random random = new Random();

    /**
     * Starts the OneShotService from a context.
     * <p/>
     * Starting with {@link Build.VERSION_CODES#O} (OREO), the service is started
     * with {@code startForegroundService()}.
     * Earlier APIs will just use a regular {@code startService()}.
     *
     * @param context A non-null Service or Activity context.
     * @param intent  A non-null Intent describing the service to be started (the intent action).
     */
    public static void startServiceSafely(Context context, Intent intent) {
        // Errors when starting the service are only logged, they must not crash the app.
        try {
            // From O on, background apps cannot start a plain service, hence the foreground
            // variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            // Catches Throwable so a refused start, such as an IllegalStateException, is only
            // logged.
            Log.e(TAG, "Unexpected 24ClockWidget startService error", t);
        }
    }

    /**
     * @return The counter of running worker threads.
     */
    public static AtomicInteger getRunningCount() {
        return runningCount;
    }

    /**
     * Handle hour chime for 15, 30 or 60 minutes.
     */
    public static void playHourChime(ClockAppContext clockApp, Bundle extras) {
        if (clockApp == null) return;
        GlobalSettings globalPrefs = clockApp.getGlobalSettings();
        // Muted or a zero hour count returns before afterHourChime. A zero hour count silences
        // quarter and half-hour chimes too.
        if (globalPrefs.isMuted()) return;
        if (globalPrefs.getHourChimeCount() <= 0) return;

        // Missing extras or a missing "mark" give 0, which plays nothing but still reaches
        // afterHourChime.
        int mark = 0;
        if (extras != null) {
            mark = extras.getInt("mark");
        }
        // Folding 45 into 15 makes one quarter setting cover both quarter marks.
        if (mark == 45) {
            // the 45 min mark is handled like the 15 min one
            mark = 15;
        }

        // A disabled quarter or half-hour chime drops to 0 and never falls back to the hour chime.
        if (mark == 15 && globalPrefs.getQuarterChimeCount() <= 0) mark = 0;
        if (mark == 30 && globalPrefs.getHalfHourChimeCount() <= 0) mark = 0;

        if (mark > 0) {
            int n = 0;

            // Any mark other than 15, 30 or 60 leaves n at 0 and plays nothing.
            if (mark == 60) {
                n = globalPrefs.getHourChimeCount();
            } else if (mark == 30) {
                n = globalPrefs.getHalfHourChimeCount();
            } else if (mark == 15) {
                n = globalPrefs.getQuarterChimeCount();
            }

            // Only counts 1 to 4 play. For example, a count of 5 plays no sound at all.
            if (n > 0 && n <= 4) {
                // Play chimes N times
                clockApp.playSound(R.raw.clockeffect_2sec_b, n);
            }
        }

        // Runs whether or not a sound played, once past the early returns.
        clockApp.afterHourChime();
    }

    /**
     * Handle custom messages, usually when users touch the widget
     * or when a sound is previewed.
     *
     * @return True if the easter egg was played.
     */
    public static boolean handleTouch(ClockAppContext clockApp, Bundle extras) {
        if (clockApp == null) return false;
        clockApp.getAnalytics().logEvent(AnalyticsEvents.Event.Widget_Actions_Touched);

        // extras must be non-null here, unlike in playHourChime. -1 means no widget id, and -43 is
        // treated as the fullscreen preview skin.
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        boolean isFullScreenPreviewSkin = appWidgetId == -43;
        boolean easterEgg = false;

        // Make the "touched" sound, unless sounds are disabled.
        if ((appWidgetId > -1 || isFullScreenPreviewSkin) && clockApp.isTouchSoundEnabled()) {
            GlobalSettings globalPrefs = clockApp.getGlobalSettings();
            // The count of plays: 0 or a missing widget setting means silence.
            int soundCount = -1;
            if (isFullScreenPreviewSkin) {
                FullscreenSettings fullscreenSettings = new FullscreenSettings(clockApp.getContext());
                soundCount = fullscreenSettings.getSound();
            } else {
                WidgetSettings widgetSettings = clockApp.getWidgetSettings(appWidgetId);
                if (widgetSettings != null) {
                    soundCount = widgetSettings.getTouchSoundCount();
                }
            }
            if (soundCount > 0 && !globalPrefs.isMuted()) {
                float easterEggChance = random.nextFloat();
                boolean easterEggDisabled = extras.getBoolean(
                        "com.daldavo.extra.TOUCH_NO_EE", false);

                // The easter egg replaces the normal sound. Returning true makes the handler show
                // a toast.
                if (!easterEggDisabled && easterEggChance < 0.11) {
                    clockApp.playSound(R.raw.easter, 1);
                    clockApp.getAnalytics().logEvent(AnalyticsEvents.Event.Widget_Actions_EasterEgg);
                    easterEgg = true;
                } else {
                    // Play it N times.
                    clockApp.playSound(R.raw.clockeffect_2sec_b, soundCount);
                }
            }
        }

        // Unless only a sound is previewed, remember the top task and launch the app.
        if (!extras.getBoolean("com.daldavo.extra.PREVIEW_SOUND_ONLY", false)) {
            String topTaskName = extras.getString("com.daldavo.extra.TOP_TASK_NAME");
            // Launcher tasks are never recorded as the home task.
            if (topTaskName != null && !topTaskName.startsWith("com.android.launcher")) {
                GlobalSettings globalPrefs = clockApp.getGlobalSettings();
                // Only a changed name is saved and logged, so repeated touches write nothing.
                if (!topTaskName.equals(globalPrefs.getHomeTaskName())) {
                    globalPrefs.setHomeTaskName(topTaskName);
                    clockApp.getAnalytics().logEvent(AnalyticsEvents.Event.App_CustomHomeTask, topTaskName);
                }
            }

            // A widget can be set to open the fullscreen activity when touched.
            if (appWidgetId > -1 && !isFullScreenPreviewSkin) {
                WidgetSettings widgetSettings = clockApp.getWidgetSettings(appWidgetId);
                if (widgetSettings != null && widgetSettings.isOpenFullscreen()) {
                    Context context = clockApp.getContext();
                    Intent intentLaunchApp = new Intent(context, FullscreenUI.class);
                    intentLaunchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Sends mPlaySound as false; the touch sound was already handled above.
                    intentLaunchApp.putExtra("mPlaySound", false);
                    context.startActivity(intentLaunchApp);
                } else {
                    // Otherwise handle the app launch here.
                    WidgetClockThread.onWidgetEvent(clockApp.getContext());
                }
            }
        }

        return easterEgg;
    }

    @SuppressLint("NewApi")
    @Override
    public void onStart(final Intent intent, final int startId) {
        // Older platforms call onStart, and forwarding it keeps a single request path.
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Called once per request, while ServiceHelper.stop runs only when the last worker exits.
        ServiceHelper.start(this);

        // Counted before the thread starts, so a worker finishing meanwhile can't stop the service.
        OneShotService.getRunningCount().incrementAndGet();

        // Create a thread that handle this request.
        // A new thread is created for every request.
        // Care must be taken to stop when there's nothing more to do.
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    // This thread runs a looper so that the handler can post
                    // delayed messages and show a toast.
                    Looper.prepare();
                    // The handler must be created after Looper.prepare so it binds to this
                    // thread's looper.
                    OneShotHandler handler = new OneShotHandler(OneShotService.this, intent);

                    // Make it start right away.
                    handler.sendEmptyMessage(OneShotHandler.MSG_START);

                    // Blocks until a MSG_END message quits the looper.
                    Looper.loop();

                    // At this point, we're ready to die.
                    // remove last handler toast if any
                    handler.cancelToast();

                } catch (Throwable t) {
                    Log.e(TAG, "OneShot request failed", t);
                    // Decrement the running thread count and stop the service when no more threads are there.
                    if (OneShotService.getRunningCount().decrementAndGet() == 0) {
                        ServiceHelper.stop(OneShotService.this);
                        OneShotService.this.stopSelf();
                    }
                    return;
                }

                // Decrement the running thread count and stop the service when no more threads are there.
                if (OneShotService.getRunningCount().decrementAndGet() == 0) {
                    ServiceHelper.stop(OneShotService.this);
                    OneShotService.this.stopSelf();
                }
            }
        }, "24Clock OneShotRun");
        thread.start();

        // When killed, the system will not restart the service to replay requests.
        return START_NOT_STICKY; // use START_STICKY to let it restart the service if/when killed
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Handles the requested operation on the worker thread's looper.
     */
    public static class OneShotHandler extends Handler {
        /**
         * Easter egg timeline: TOAST, then 3 s later END_SOON, then 3 s later END_NOW, then 1 s
         * later END. The looper quits about 7 s after the touch.
         */
        private static final int MSG_START = 42;
        private static final int MSG_TOAST = 43;
        private static final int MSG_END   = 41;
        private static final int MSG_END_SOON = 44;
        private static final int MSG_END_NOW = 45;

        public final Context context;
        public final Intent intent;

        public Toast toast = null;

        public OneShotHandler(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        public void cancelToast() {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_END) {
                // Stop the handler, which will implicitly completely stop the thread
                // that created this instance.
                Looper.myLooper().quit();
            } else if (msg.what == MSG_START) {
                String actionName = intent.getAction();
                ClockAppContext clockApp = ClockApp.getCore(context);

                if ("com.daldavo.intent.action.ACTION_USER_CLOCK".equals(actionName)) {
                    // Show a toast when the easter egg was played, else end right away.
                    if (handleTouch(clockApp, intent.getExtras())) {
                        sendEmptyMessage(MSG_TOAST);
                    } else {
                        sendEmptyMessage(MSG_END);
                    }
                } else if ("com.daldavo.intent.action.ACTION_HOUR_CHIME".equals(actionName)) {
                    playHourChime(clockApp, intent.getExtras());
                    sendEmptyMessage(MSG_END);
                } else if ("com.daldavo.intent.action.ACTION_JOURNALIERE".equals(actionName)) {
                    new DailyWorker(clockApp).execute();
                    sendEmptyMessage(MSG_END);
                }
            } else if (msg.what == MSG_TOAST || msg.what == MSG_END_SOON) {
                // The toast is shown again at END_SOON so it stays visible across both 3 s steps.
                Toast newToast = Toast.makeText(context,
                        R.string.easter_egg_toast, Toast.LENGTH_LONG);
                newToast.show();
                // Only the latest toast is kept, which is the one cancelToast removes.
                toast = newToast;
                // Post the next message after 3 seconds
                if (msg.what == MSG_TOAST) {
                    sendEmptyMessageDelayed(MSG_END_SOON, 3000);
                } else {
                    sendEmptyMessageDelayed(MSG_END_NOW, 3000);
                }
            } else if (msg.what == MSG_END_NOW) {
                cancelToast();
                // post a regular shutdown message in 1 second
                sendEmptyMessageDelayed(MSG_END, 1000);
            }

            super.handleMessage(msg);
        }
    }
}
