package com.daldavo.a24clock.pub.app;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.ui.FullscreenUI;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import dorvanix.ClockAppContext;
import dorvanix.WidgetBroadcaster;
import dorvanix.AlarmSettings;
import dorvanix.ClockPrefs;
import dorvanix.WidgetConfig;
import dorvanix.AnalyticsAction;
import dorvanix.OneShotRunnable;

public class OneShotService extends Service {

    public static final String TAG = OneShotService.class.getSimpleName();

    private final static AtomicInteger counter = new AtomicInteger();

    private static final Random random = new Random();

    /**
     * Returns the shared counter itself, so callers change the one instance.
     */
    public static AtomicInteger getCounter() {
        return counter;
    }

    /**
     * Plays the hour chime loop.
     *
     * @param extras The extra, optional bundle:
     *               - int "mark": 60 for the hour, 30 for the half hour, 15 or 45 for the quarter hour
     *               - long "timeMs": the time the event was sent, used to eval internal latencies.
     */
    public static void playHourChime(ClockAppContext clockAppContext, Bundle extras) {

        // With a null context nothing happens, and onChimeDone is not called.
        if (clockAppContext != null) {
            int count = 0;
            int mark = 0;
            ClockPrefs cp = clockAppContext.getClockPrefs();

            // Mute or zero hour loops turns off all chimes, including half and quarter marks, and
            // onChimeDone is then not called.
            if (cp.isMuted() || cp.getHourLoops() <= 0) {
                Log.d(TAG, "Hour Chime deactivated (global mute or loop=0");

            } else {
                if (extras != null) {
                    // A missing "mark" reads as 0, so no sound plays, but onChimeDone still runs.
                    mark = extras.getInt("mark");
                }

                if (extras == null) Log.w(TAG, "Chime extras is null.");
                // Both quarter marks, 15 and 45, use the quarter hour loop count.
                if (mark == 45) mark = 15;
                // Turned-off sub-hour chimes become mark 0: silent, but still completed by
                // onChimeDone.
                if (mark == 15 && cp.getQuarterHourLoops() <= 0) mark = 0;
                if (mark == 30 && cp.getHalfHourLoops() <= 0) mark = 0;

                if (mark > 0) {

                    if (mark == 60) {
                        count = cp.getHourLoops();
                    } else if (mark == 30) {
                        count = cp.getHalfHourLoops();
                    } else if (mark == 15) {
                        count = cp.getQuarterHourLoops();
                    }

                    long now = System.currentTimeMillis();
                    // Without "timeMs" the logged delay is the current epoch time, not a latency.
                    long ms = extras == null ? 0 : extras.getLong("timeMs", 0L);
                    Log.d(TAG, String.format("Chime for level %d, loop %d, delayed %d ms",
                            mark, count, now - ms));

                    // Only 1 to 4 loops play; any higher count plays nothing.
                    if (count > 0 && count <= 4) {
                        clockAppContext.playSound(R.raw.clockeffect_2sec_b, count);
                    }
                }

                clockAppContext.onChimeDone();
            }
        }
    }

    /**
     * Handles a user click on the widget.
     * Returns true if an EE sound was played, false otherwise.
     */
    public static boolean handleUserAction(ClockAppContext clockAppContext, Bundle extras) {

        boolean res = false;

        if (clockAppContext != null) {
            clockAppContext.getAnalytics().record(AnalyticsAction.Widget_Actions_Touched);

            // extras must not be null here. A missing widget id reads as -1, which matches neither
            // a widget nor the clock view.
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Log.d(TAG, "User action wid=" + widgetId);

            // -43 is the id used for the clock view instead of a widget
            if (widgetId > -1 || widgetId == -43) {
                // Under some circumstances, we should not play the user-feedback sound:
                // - if user action is disabled
                // - if global mute is on
                if (!clockAppContext.isEnabled()) {
                    Log.d(TAG, "User action disabled, can't play sounds");

                } else {
                    ClockPrefs cp = clockAppContext.getClockPrefs();
                    int loopCount = -1;
                    // The clock view uses the alarm loop count. A widget with no config keeps -1
                    // and stays silent.
                    if (widgetId == -43) {
                        // This is a button from the clock view.
                        AlarmSettings alarms = new AlarmSettings(clockAppContext.getContext());
                        loopCount = alarms.getLoopCount();
                    } else {
                        WidgetConfig wc = clockAppContext.getWidgetConfig(widgetId);
                        if (wc != null) {
                            loopCount = wc.getLoopCount();
                        }
                    }
                    boolean muted = cp.isMuted();

                    Log.d(TAG, "User action loop=" + loopCount);
                    Log.d(TAG, "User action muted=" + muted);

                    // No sound still falls through to the home task check and the widget refresh.
                    if (loopCount <= 0 || muted) {
                        // don't play sound

                    } else {
                        // Otherwise play a sound as feedback to the user input.
                        // Some clicks randomly play an easter egg sound instead,
                        // unless the extras ask for no easter egg.

                        float randomize = random.nextFloat();
                        Log.d(TAG, "EE " + randomize);
                        // nextFloat is in [0, 1), so about 11% of clicks play the easter egg once,
                        // and the method then returns true.
                        if (extras.getBoolean("com.daldavo.extra.TOUCH_NO_EE", false) == false &&
                                randomize < 0.11) {
                            clockAppContext.playSound(R.raw.easter , 1);
                            clockAppContext.getAnalytics().record(
                                    AnalyticsAction.Widget_Actions_EasterEgg);
                            res = true;
                            Log.d(TAG, "User action ** Sound EE");
                        } else {
                            clockAppContext.playSound(R.raw.clockeffect_2sec_b , loopCount);
                            Log.d(TAG, "User action ** Sound Normal");
                        }
                    }
                }
            }

            // Retrieve task comp
            String taskComp = extras.getString("com.daldavo.extra.TOP_TASK_NAME");
            if (taskComp != null) {
                final String launcher = "com.android.launcher";
                // Any component name starting with this prefix counts as the stock launcher and is
                // not recorded.
                if (!taskComp.startsWith(launcher)) {
                    // We got the top task and it was not the official launcher.
                    // Let's record it as a new home substitute.
                    ClockPrefs cp = clockAppContext.getClockPrefs();
                    // Saves and records only a changed task, so the analytics event is sent once
                    // per new home task.
                    if (!taskComp.equals(cp.getCustomHomeTask())) {
                        Log.d(TAG, "New home replacement task found: " + taskComp);
                        cp.setCustomHomeTask(taskComp);
                        clockAppContext.getAnalytics().record(AnalyticsAction.App_CustomHomeTask,
                                taskComp);
                    }
                }
            }

            // The clock view id is excluded: it is neither refreshed nor opened full screen here.
            if (widgetId > -1 && widgetId != -43) {
                // On user click, refresh the widget.
                // If the widget is the fullscreen type: don't refresh immediately;
                // rather make it pop up the full screen clock app.
                WidgetConfig wc = clockAppContext.getWidgetConfig(widgetId);
                if (wc != null && wc.isFullscreen()) {
                    Context context = clockAppContext.getContext();
                    Intent intent = new Intent(context, FullscreenUI.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The click sound was already played above, so the full screen clock must not
                    // play it again.
                    intent.putExtra("mPlaySound", false);  // handled here instead
                    context.startActivity(intent);
                } else {
                    WidgetBroadcaster.start(clockAppContext.getContext());
                }
            }
        }

        return res;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // we don't expose any API
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The old start path goes through onStartCommand, so both paths start the same worker
        // thread.
        onStartCommand(intent, 0 /* flags */ , startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The work (which may play sounds) runs on its own thread rather than the main UI thread.
        new Thread (new OneShotRunnable(this, this, intent),
                "24Clock OneShotRun").start();
        // Each start spawns a new thread. A killed service is not restarted.
        return START_NOT_STICKY;
    }

}
