/*
 * Runs one background thread that refreshes the clock's home-screen widgets and keeps usage
 * counters in a preference store. The static methods guard the single instance under LOCK:
 * onWidgetEvent and startClock wake or create it, stopClock requests a stop and clears it, and
 * onStop tears down state only if no newer thread has replaced it. Each onRun pass picks a wait
 * delay from the clock state and updates every provider's widgets when its time slot has changed.
 * It stops the thread once no widgets remain and records time into counters. The accumulate
 * methods add to prefs, and scheduleFlush sets a deadline that flushIfDue commits.
 */
package dorvanix;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.SystemClock;

import com.daldavo.a24clock.app.ClockService;
import com.daldavo.a24clock.pub.app.ClockApp;

public class WidgetClockThread extends BackgroundThread {

    public static final String TAG = "@@" + WidgetClockThread.class.getSimpleName(); //$NON-NLS-1$
    public static final Object LOCK = WidgetClockThread.class;
    /**
     * Read or replaced only while holding LOCK; null means no thread is registered, either because
     * none was started or because the last one was asked to stop.
     */
    public static volatile WidgetClockThread instance;

    public final ClockService service;
    public ClockAppContext controller;
    public AppWidgetManager widgetManager;
    /**
     * Upper bound in seconds on the wait in NOT_KANSAS state; it rises by 5 on each such pass up
     * to 30 and is reset in any other state.
     */
    public int refreshStepSeconds = 0;
    /**
     * Index of the current 30-second slot of elapsedRealtime; 0 means no slot has been recorded
     * yet.
     */
    public long lastMinuteSlot = 0;
    public long nextSaveSlot;
    public int widgetCount;
    /**
     * Elapsed-realtime base for accumulateWeighted; it stays 0 until the first call.
     */
    public long lastTickTime;
    public PrefsStore prefs;
    /**
     * Uptime when the current AT_HOME period with widgets began, or 0 when no period is being
     * timed.
     */
    public long homeStartUptime;
    /**
     * Elapsed-realtime deadline for the next prefs commit, or 0 when nothing is waiting to be
     * written.
     */
    public long nextFlushTime;

    public WidgetClockThread(ClockService service) {
        super("ClockThread", Thread.MIN_PRIORITY); //$NON-NLS-1$
        this.service = service;

        this.controller = ClockApp.getCore(service);
        Context ctx = controller.getContext();

        this.widgetManager = AppWidgetManager.getInstance(ctx);
        this.prefs = controller.getPrefsStore();
    }

    /**
     * Resets all widget providers.
     */
    public static void resetWidgets() {
        for (WidgetProvider wp : WidgetProvider.ALL) {
            wp.reset();
        }
    }

    /**
     * Returns the sum of all added widgets.
     */
    public static int countAllWidgets() {
        int totalWidgets = 0;
        for (WidgetProvider wp : WidgetProvider.ALL) {
            totalWidgets += wp.getWidgetCount();
        }
        return totalWidgets;
    }

    /** Wakes up the running clock thread, or resets the widgets and starts
     * the service when no clock thread is running. */
    public static void onWidgetEvent(Context context) {
        WidgetClockThread thread;
        // The instance is only read under the lock; waking it or starting the service happens
        // after the lock is released.
        synchronized(LOCK) {
            thread = instance;
        }
        if (thread == null) {
            resetWidgets();
            ClockService.start(context);
        } else {
            thread.wakeUp();
        }
    }

    public static void startClock(ClockService service) {
        ServiceHelper.start(service);

        synchronized(LOCK) {
            // A start while a thread is registered only wakes that thread, so no second one is
            // created.
            if (instance == null) {
                instance = new WidgetClockThread(service);
                instance.start();
            } else {
                instance.wakeUp();
            }
        }
    }

    /**
     * Stop the clock thread if it is running.
     * The service may be null.
     */
    public static void stopClock(ClockService service) {
        synchronized(LOCK) {
            if (instance != null) {
                instance.requestStop();
                // Clearing instance lets a later startClock create a fresh thread, and lets the
                // old thread's onStop see that it is no longer current once a newer thread exists.
                instance = null;
            }
        }
        if (service != null) {
            ServiceHelper.stop(service);
        }
    }

    @Override
    public void onStop() {
        // A thread started since the stop request is left running, with its state and service.
        boolean current;
        synchronized(LOCK) {
            // Counters are saved before the check, so this happens even for a replaced thread.
            syncAll();
            current = instance == null || instance == this;
            if (current) {
                controller.resetState();
                resetWidgets();
                instance = null;
            }
        }

        if (current) {
            service.stopSelf();
        }
        super.onStop();
    }

    @Override
    public void onRun() {
        long now = SystemClock.elapsedRealtime();
        long delay = 0;

        // While the controller is inactive, a pass only saves counters and waits, rechecking after
        // each one-hour waitFor, so no widget work happens.
        while (!controller.isActive() && !isStopRequested()) {
            syncAll();
            waitFor(60 * 60000);
        }

        ClockAppContext.ClockState state = controller.getClockState();
        boolean minuteHasChanged = true;
        // Outside NOT_KANSAS a pass waits one second and treats every pass as a new slot, so
        // widgets refresh each time; slot tracking is reset for a later return to NOT_KANSAS.
        if (state != ClockAppContext.ClockState.NOT_KANSAS) {
            refreshStepSeconds = 0;
            lastMinuteSlot = 0;
            delay = 1000;
        } else {
            if (refreshStepSeconds < 30) refreshStepSeconds += 5;

            // Example: now = 65000 gives slot 2 and a delay of 25000 to the slot end; on the first
            // such pass refreshStepSeconds is 5, so the delay is capped at 5000.
            long thisMinuteSlot = now / 30000L;
            delay = 30000 - (now - thisMinuteSlot * 30000L);
            // The minute has changed?
            if (lastMinuteSlot == 0) {
                // The first pass in this state only records the slot, so widgets are first updated
                // when the slot next changes.
                lastMinuteSlot = thisMinuteSlot;
                nextSaveSlot = 0;
                minuteHasChanged = false;
            } else if (lastMinuteSlot != thisMinuteSlot) {
                lastMinuteSlot = thisMinuteSlot;
            } else {
                minuteHasChanged = false;
            }

            long maxDelay = 1000 * refreshStepSeconds;
            if (delay < maxDelay) {
                // When the slot end is nearer than the cap, the wait ends at the boundary, and
                // controller state is reset unless this pass has already crossed a boundary.
                if (!minuteHasChanged) {
                    controller.resetState();
                }
            } else {
                delay = maxDelay;
            }

            // Need to save preferences?
            if (minuteHasChanged && thisMinuteSlot >= nextSaveSlot) {
                if (nextSaveSlot != 0) accumulateWeighted();
                nextSaveSlot = thisMinuteSlot + 20; // save every 10min
            }
        }

        boolean hasWidgets = false;
        int totalWidgets = 0;
        if (minuteHasChanged && widgetManager != null) {
            int logMode = AppLogTags.getMode();

            for (WidgetProvider wp : WidgetProvider.ALL) {
                int[] ids = wp.getWidgetIds(widgetManager, controller);
                if (ids != null && ids.length > 0) {
                    hasWidgets = true;
                    controller.updateWidgets(widgetManager, ids);
                    // In mode 3 each provider counts as a single widget
                    if (logMode == 3) {
                        totalWidgets++;
                    } else {
                        totalWidgets += ids.length;
                    }
                }
            }
            // Time up to now is weighted with the old count before widgetCount changes.
            if (widgetCount != totalWidgets) {
                accumulateWeighted();
            }
            widgetCount = totalWidgets;

            // When no provider reports a widget id, the thread asks to stop and skips the wait.
            if (!hasWidgets) {
                requestStop();
                return;
            }
        }

        // hasWidgets is true only on passes that scanned the providers, so a pass without a slot
        // change also ends a timed AT_HOME period.
        if (homeStartUptime == 0 && state == ClockAppContext.ClockState.AT_HOME && hasWidgets) {
            homeStartUptime = SystemClock.uptimeMillis();
            accumulateWeighted();
        } else if (homeStartUptime != 0 && (state != ClockAppContext.ClockState.AT_HOME || !hasWidgets)) {
            accumulateUptime();
            accumulateWeighted();
        } else if (state == ClockAppContext.ClockState.RUNNING) {
            accumulateWeighted();
        }
        flushIfDue(now);

        if (delay > 0) {
            // Time spent in this pass is subtracted, so the wait ends at the planned point after
            // now.
            waitFor(delay - (SystemClock.elapsedRealtime() - now));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While widgetCount is 0, this only sets the lastTickTime base and adds nothing to the
        // counter.
        accumulateWeighted();
    }


    // Accumulates the elapsed whole seconds multiplied by the current widget count
    // and schedules a prefs flush.
    public final void accumulateWeighted() {
        long now = SystemClock.elapsedRealtime();
        // With no widgets, elapsed time is dropped, but the base still advances below.
        if (lastTickTime > 0 && widgetCount > 0) {
            long delta = now - lastTickTime;
            // Example: lastTickTime 10000 and now 12700 give a delta of 2700 and a mod of 700, so
            // 2 whole seconds count; with 3 widgets the counter grows by 6 and the base moves to
            // 12000.
            long mod = delta % 1000L; // round
            if (mod > 0) {
                delta -= mod;
                now -= mod;
            }
            if (delta > 0) {
                // delta is in milliseconds, convert into seconds = 1/1000
                long deltaWeighted = widgetCount * (delta / 1000L);
                deltaWeighted += prefs.getLong("accum_weighted_uptime_s", 0L);
                prefs.putLong("accum_weighted_uptime_s", deltaWeighted);
                scheduleFlush();
            }
        }
        // The sub-second remainder is carried over to the next call
        lastTickTime = now;
    }

    public final void accumulateUptime() {
        if (homeStartUptime <= 0) {
            return;
        }
        // uptimeMillis does not advance during deep sleep, so this counts the awake seconds of the
        // home period.
        long delta = SystemClock.uptimeMillis() - homeStartUptime;
        delta /= 1000L; // uptime is in ms
        // On a zero or oversized delta the start time is kept, so the period is counted on a later
        // call.
        if (delta <= 0) {
            return;
        }
        if (delta > Integer.MAX_VALUE) {
            return;
        }
        int deltaSec = (int) delta;

        if (deltaSec > 0) {
            long total = prefs.getLong("accum_widget_s", 0L) + deltaSec;
            prefs.putLong("accum_widget_s", total);
            scheduleFlush();
        }

        // This is reset only after a count, so each home period is added once.
        homeStartUptime = 0;
    }

    public final void scheduleFlush() {
        // Keeping the earlier deadline means repeated changes do not postpone the write: changes
        // at 0 s and 40 s are both committed at 60 s.
        long next = SystemClock.elapsedRealtime() + 1 * 60 * 1000; // 1 min from now
        if (nextFlushTime == 0 || next < nextFlushTime) {
            nextFlushTime = next;
        }
    }

    // A time of 0 forces the flush.
    public final void flushIfDue(long now) {
        // Without a forced time, a commit needs a pending deadline that now has reached.
        if ((now != 0) && (nextFlushTime == 0 || now < nextFlushTime)) {
            return;
        }
        prefs.commit(controller.getContext());
        nextFlushTime = 0;
    }

    // Saves all accumulated counters now.
    public final void syncAll() {
        // Holding LOCK serializes saving with the static methods and with onStop, which calls this
        // while already holding the same reentrant lock.
        synchronized(LOCK) {
            accumulateUptime();
            accumulateWeighted();
            flushIfDue(0);

            AnalyticsEvents analytics = controller.getAnalytics();
            if (analytics != null) {
                analytics.flush();
            }
        }
    }
}
