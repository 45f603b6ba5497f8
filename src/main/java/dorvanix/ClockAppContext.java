/*
 * Central object shared by the app's screens and receivers. It owns the settings, prefs store and
 * analytics, tracks whether the screen is on and where the user is, plays sounds, schedules the
 * chime and daily alarms, and renders the clock digits into widget views. Screen on and off
 * broadcasts, registered in start and removed in stop, flow into setActive. setActive clears the
 * cached ClockState, runs the registered callbacks and wakes the widget clock thread.
 * getClockState is worked out lazily from the callbacks and the top task, and it is cached until
 * resetState.
 */
package dorvanix;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.dalrirel.a24clock.ClockWidgetReceiver;
import com.dalrirel.a24clock.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The core of the app: settings, the prefs store, analytics, sounds, alarms, the clock
 * state, rendering of the digits and the widget views.
 */
public class ClockAppContext {

    public static final String TAG = "@@" + ClockAppContext.class.getSimpleName();

    /** Where the user is, for the widget clock thread. */
    public enum ClockState {
        /** The top task is the launcher or the recorded home task. */
        AT_HOME,
        /** The fullscreen clock shows. */
        RUNNING,
        /** Anywhere else. */
        NOT_KANSAS
    }

    /** A rendered time: the digits and 0 for no AM/PM, above 0 for AM, below 0 for PM. */
    public static class ClockBitmap {
        public final Bitmap bitmap;
        public final int amPm;
        public final String text;
        public final float scale;

        public ClockBitmap(Bitmap bitmap, int amPm, String text, float scale) {
            this.bitmap = bitmap;
            this.amPm = amPm;
            this.text = text;
            this.scale = scale;
        }
    }

    /** The font of the digits. */
    public static class Fonts {
        public Typeface load() {
            return Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        }
    }

    /** Text size of the digits at scale 1, in pixels. */
    public static final float DIGITS_SIZE = 96f;

    private final Context mContext;
    /**
     * Handler on the main looper; playSound posts here so that the MediaPlayer is created, and its
     * completion callbacks run, on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runnables registered by postCallback; getClockState takes a non-empty list to mean the
     * fullscreen clock is running.
     */
    private final List<Runnable> mCallbacks = new ArrayList<Runnable>();
    private final Fonts mFonts = new Fonts();
    private GlobalSettings mGlobalSettings;
    private PrefsStore mPrefsStore;
    private AnalyticsEvents mAnalytics;
    /**
     * Starts true, so isActive reports the screen as on until start reads the real state.
     */
    private volatile boolean mActive = true;
    /**
     * Cached result of getClockState; null means it must be worked out again. AT_HOME is never
     * stored here.
     */
    private volatile ClockState mState;
    private BroadcastReceiver mScreenReceiver;

    public ClockAppContext(Context context) {
        mContext = context;
        mGlobalSettings = new GlobalSettings(context);
        mPrefsStore = new PrefsStore(context);
        mAnalytics = new AnalyticsEvents();
    }

    public Context getContext() {
        return mContext;
    }

    public GlobalSettings getGlobalSettings() {
        return mGlobalSettings;
    }

    public PrefsStore getPrefsStore() {
        return mPrefsStore;
    }

    public AnalyticsEvents getAnalytics() {
        return mAnalytics;
    }

    public WidgetSettings getWidgetSettings(int widgetId) {
        return new WidgetSettings(mContext, widgetId);
    }

    public Fonts getFonts() {
        return mFonts;
    }

    /** Watches the screen and sets the chime and daily alarms going. */
    public void start() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mActive = pm == null || pm.isInteractive();
        mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions of the filter land here; anything other than ACTION_SCREEN_ON
                // counts as the screen going off.
                setActive(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mScreenReceiver, filter);

        afterHourChime();
        // With no stored next time (0), the daily alarm is set for now, so the first ping fires at
        // once; otherwise the stored time keeps the 24-hour rhythm across restarts.
        long next = mPrefsStore.getLong("daily_ping_next_ts", 0L);
        DailyWorker.schedule(mContext, next > 0 ? next : System.currentTimeMillis());
    }

    public void stop() {
        // The null check and the reset let stop be called twice, or before start, without
        // unregistering a receiver that was never registered.
        if (mScreenReceiver != null) {
            mContext.unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    public void trimMemory() {
        resetState();
    }

    // ---- Clock state

    /** True while the screen is on. */
    public boolean isActive() {
        return mActive;
    }

    /** Records a screen change, runs the callbacks and wakes the clock thread. */
    public void setActive(boolean active) {
        mActive = active;
        resetState();
        List<Runnable> callbacks;
        synchronized (mCallbacks) {
            // The list is copied under the lock and run outside it, so a callback may call
            // postCallback or removeCallback without a concurrent modification error and without
            // holding the lock while it runs.
            callbacks = new ArrayList<Runnable>(mCallbacks);
        }
        for (Runnable r : callbacks) {
            r.run();
        }
        WidgetClockThread thread = WidgetClockThread.instance;
        if (thread != null) {
            // Waking the clock thread makes it react to the screen change now instead of after its
            // current wait.
            thread.wakeUp();
        }
    }

    /** Registers a runnable run when the screen goes on or off. */
    public void postCallback(Runnable r) {
        synchronized (mCallbacks) {
            mCallbacks.add(r);
        }
        // The state is reset because the RUNNING case depends on whether this list is empty.
        resetState();
    }

    public void removeCallback(Runnable r) {
        synchronized (mCallbacks) {
            mCallbacks.remove(r);
        }
        resetState();
    }

    /** The package of the top task's top activity, or null. */
    @SuppressWarnings("deprecation")
    public String topTaskName() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        return tasks.get(0).topActivity.getPackageName();
    }

    public ClockState getClockState() {
        ClockState state = mState;
        if (state == null) {
            boolean running;
            synchronized (mCallbacks) {
                // The fullscreen clock holds a callback while it shows.
                running = !mCallbacks.isEmpty();
            }
            if (running) {
                state = ClockState.RUNNING;
            } else {
                String top = topTaskName();
                // Home means the launcher's package or, when home detection is on, the package
                // recorded as the home task; a null top package is never home.
                state = top != null && (top.equals(launcherName())
                        || (mGlobalSettings.isDetectHomeActive()
                                && top.equals(mGlobalSettings.getHomeTaskName())))
                        ? ClockState.AT_HOME : ClockState.NOT_KANSAS;
            }
            // At home is read again on each pass, so leaving home is seen at once.
            if (state != ClockState.AT_HOME) {
                mState = state;
            }
        }
        return state;
    }

    public void resetState() {
        mState = null;
    }

    private String launcherName() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = mContext.getPackageManager().resolveActivity(home, 0);
        return ri == null || ri.activityInfo == null ? null : ri.activityInfo.packageName;
    }

    public void handleDebugKey() {
        // Steps the mode through 0, 1, 2, 3 and back to 0.
        AppLogTags.mode = (AppLogTags.mode + 1) % 4;
    }

    // ---- Sounds

    /** True when the system's touch sounds are on. */
    public boolean isTouchSoundEnabled() {
        // A missing setting counts as on, since the default is 1.
        return Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0;
    }

    /** Plays a raw sound count times in a row, on the main thread. */
    public void playSound(final int resId, final int count) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = MediaPlayer.create(mContext, resId);
                if (mp == null) {
                    return;
                }
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Counts plays, including the first start. With count 3, the completions at
                    // played 1 and 2 restart the sound and the third releases the player; a count
                    // of 0 or 1 still plays once.
                    int played = 1;

                    @Override
                    public void onCompletion(MediaPlayer player) {
                        if (played++ < count) {
                            player.seekTo(0);
                            player.start();
                        } else {
                            player.release();
                        }
                    }
                });
                mp.start();
            }
        });
    }

    // ---- Alarms

    /** Schedules the next hour chime at the next quarter hour that has a chime enabled. */
    public void afterHourChime() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.daldavo.intent.action.ACTION_HOUR_CHIME");
        intent.setClass(mContext, ClockWidgetReceiver.class);
        Calendar next = Calendar.getInstance();
        int mark = nextChimeMark(mGlobalSettings, next);
        if (mark == 0) {
            // The cancel intent matches the scheduled one by action, class and request code 1,
            // since extras are not compared, so it removes any pending chime alarm.
            am.cancel(PendingIntent.getBroadcast(mContext, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        intent.putExtra("mark", mark);
        intent.putExtra("timeMs", next.getTimeInMillis());
        // FLAG_UPDATE_CURRENT with the same request code reuses one PendingIntent, so each call
        // replaces the previous chime alarm and its extras.
        am.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), PendingIntent.getBroadcast(
                mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Moves time to the next quarter hour after it that has a chime enabled and gives its mark
     * (15, 30, 45 or 60), or 0 when no chime is on.
     */
    public static int nextChimeMark(GlobalSettings settings, Calendar time) {
        // With no hour chime there is no chime at all, even if the quarter or half-hour counts are
        // set.
        if (settings.getHourChimeCount() <= 0) {
            return 0;
        }
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // The time is floored to its quarter, so 10:07:30 becomes 10:00:00 and the first step
        // lands on 10:15; the result is always after the given time, and at exactly 10:15:00 it is
        // 10:30.
        time.set(Calendar.MINUTE, time.get(Calendar.MINUTE) / 15 * 15);
        for (int i = 0; i < 4; i++) {
            time.add(Calendar.MINUTE, 15);
            // Minute 0 after a step is the full hour, reported as 60; since the hour always
            // chimes, the loop returns by its fourth step at the latest.
            int mark = time.get(Calendar.MINUTE) == 0 ? 60 : time.get(Calendar.MINUTE);
            // Example from 10:07 with only half-hour chimes on: 10:15 has mark 15 and is skipped
            // because quarters are off, then 10:30 has mark 30 and is returned.
            if (mark == 60
                    || (mark == 30 && settings.getHalfHourChimeCount() > 0)
                    || (mark != 30 && settings.getQuarterChimeCount() > 0)) {
                return mark;
            }
        }
        return 0;
    }

    // ---- Rendering

    /**
     * Draws the current time. The previous result is given back while the text and scale
     * are the same.
     *
     * @param mode24      24-hour digits, else 12-hour with AM/PM.
     * @param withSeconds Draws the seconds too.
     */
    public ClockBitmap createClockBitmap(ClockBitmap previous, boolean mode24, float scale,
            boolean withSeconds) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int amPm = 0;
        if (!mode24) {
            // Example: hour 0 becomes 12 with AM, 12 stays 12 with PM, and 13 becomes 1 with PM.
            amPm = hour < 12 ? 1 : -1;
            hour = hour % 12 == 0 ? 12 : hour % 12;
        }
        String text = withSeconds
                ? String.format("%02d:%02d:%02d", hour, now.get(Calendar.MINUTE), now.get(Calendar.SECOND))
                : String.format("%02d:%02d", hour, now.get(Calendar.MINUTE));
        // Reuse needs the same text, scale and AM/PM. Without seconds the text changes once a
        // minute, so most calls within a minute return previous unchanged.
        if (previous != null && text.equals(previous.text) && scale == previous.scale
                && amPm == previous.amPm) {
            return previous;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(mFonts.load());
        paint.setTextSize(DIGITS_SIZE * scale);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Width comes from the measured text and height from ascent to descent. Math.max keeps
        // both at least 1, because a zero-sized bitmap cannot be created, as would happen with
        // scale 0.
        int w = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int h = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Ascent is negative, so -ascent puts the baseline just low enough that the tallest glyphs
        // start at the top edge.
        new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
        return new ClockBitmap(bitmap, amPm, text, scale);
    }

    /**
     * The views of a widget: the digits of the current time and, once installed, a click that
     * broadcasts ACTION_USER_CLOCK with the widget id to the widget's receiver.
     */
    public RemoteViews createRemoteViews(AppWidgetManager awm, int widgetId, boolean installed) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_clock);
        WidgetSettings ws = getWidgetSettings(widgetId);
        // Widgets always draw without seconds, use the widget's own 12-hour setting and the global
        // font scale, and start with no previous bitmap.
        ClockBitmap cb = createClockBitmap(null, !ws.is12HourMode(),
                mGlobalSettings.getFontScale(), false);
        views.setImageViewBitmap(R.id.digits, cb.bitmap);
        if (cb.amPm == 0) {
            views.setViewVisibility(R.id.am_pm_bmp, View.GONE);
        } else {
            views.setImageViewResource(R.id.am_pm_bmp, cb.amPm > 0 ? R.drawable.am : R.drawable.pm);
            views.setViewVisibility(R.id.am_pm_bmp, View.VISIBLE);
        }
        if (installed && awm != null) {
            AppWidgetProviderInfo info = awm.getAppWidgetInfo(widgetId);
            Intent intent = new Intent("com.daldavo.intent.action.ACTION_USER_CLOCK");
            // The click goes to the provider registered for this widget, and falls back to
            // ClockWidgetReceiver when the manager has no info for the id.
            intent.setComponent(info != null ? info.provider
                    : new ComponentName(mContext, ClockWidgetReceiver.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Using the widget id as the request code keeps one PendingIntent per widget; with a
            // shared code, FLAG_UPDATE_CURRENT would overwrite the widget id extra for every
            // widget.
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(mContext,
                    widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return views;
    }

    public void updateWidgets(AppWidgetManager awm, int[] ids) {
        for (int id : ids) {
            awm.updateAppWidget(id, createRemoteViews(awm, id, true));
        }
    }

    /** Redraws the widgets with the new font scale. */
    public void onFontScaleChanged() {
        AppWidgetManager awm = AppWidgetManager.getInstance(mContext);
        for (WidgetProvider wp : WidgetProvider.ALL) {
            updateWidgets(awm, wp.getWidgetIds(awm, this));
        }
    }

    // ---- Feedback

    /** The feedback address parts: a format for the name and the domain. */
    public List<String> getStrings() {
        return Arrays.asList(mContext.getResources().getStringArray(R.array.feedback_address));
    }

    /** One id per install, kept in the prefs store. */
    public String getIssueId() {
        String id = mPrefsStore.getString("issue_id");
        if (id == null) {
            // Eight characters of a random UUID, which is its first hex group.
            id = UUID.randomUUID().toString().substring(0, 8);
            mPrefsStore.putString("issue_id", id);
            // Stored and committed at once, so later calls find it and return the same id.
            mPrefsStore.commit(mContext);
        }
        return id;
    }
}
