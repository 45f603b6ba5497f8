/*
 * Runs the once-a-day ping and keeps its alarm chain going. execute stores the last and next ping
 * times, logs and flushes an analytics event, then schedules the next alarm 24 hours later.
 * ClockAppContext.start reads the stored next time to pick the chain back up.
 */
package dorvanix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalrirel.a24clock.ClockWidgetReceiver;

/**
 * The daily ping: records its time and the next one, and schedules the next.
 */
public class DailyWorker {

    public static final long DAY_MS = 24 * 60 * 60 * 1000L;

    public final ClockAppContext clockApp;

    public DailyWorker(ClockAppContext clockApp) {
        this.clockApp = clockApp;
    }

    public void execute() {
        long now = System.currentTimeMillis();
        PrefsStore store = clockApp.getPrefsStore();
        store.putLong("daily_ping_last_ts", now);
        store.putLong("daily_ping_next_ts", now + DAY_MS);
        // Committed before the alarm is set, so a restart reads the new next time.
        store.commit(clockApp.getContext());
        clockApp.getAnalytics().logEvent(AnalyticsEvents.Event.App_DailyPing);
        clockApp.getAnalytics().flush();
        schedule(clockApp.getContext(), now + DAY_MS);
    }

    /** Sets the daily alarm, a broadcast of ACTION_JOURNALIERE to the widget receiver. */
    public static void schedule(Context context, long timeMs) {
        Intent intent = new Intent("com.daldavo.intent.action.ACTION_JOURNALIERE");
        intent.setClass(context, ClockWidgetReceiver.class);
        // Request code 2 with FLAG_UPDATE_CURRENT gives one PendingIntent, so each schedule
        // replaces the previous daily alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, timeMs, pi);
    }
}
