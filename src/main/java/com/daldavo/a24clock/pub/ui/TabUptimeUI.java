/*
 * Displays four uptime text views and formats uptime figures as text for them. onCreate inflates
 * the layout, falling back to a cloned inflater with a custom view factory if inflation throws. It
 * then fills the top label, captures the four views, creates a refresh Handler driven by
 * UptimeRefreshCallback and wires up the share buttons. onResume sets the running flag and sends
 * message 1; onPause clears the flag and drops queued copies of that message. Static accessors
 * expose the views, flag and handler to code outside the class. Both formatters split a seconds
 * count into days, hours, minutes and seconds for a localized string.
 */
package com.daldavo.a24clock.pub.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.pub.error.ExceptionHandlerActivity;

import java.util.regex.Pattern;

import dorvanix.ClockAppContext;
import dorvanix.PrefsStorage;
import dorvanix.ShareClickListener;
import dorvanix.UptimeRefreshCallback;
import dorvanix.UptimeViewFactory;
import dorvanix.WidgetBroadcaster;

public class TabUptimeUI extends ExceptionHandlerActivity {

    public static final String logTag = TabUptimeUI.class.getSimpleName();

    private TextView mDeviceUptime;
    private TextView mUptime24;
    private TextView mUptimeFullscreen;
    private TextView mUptimeWidget;

    /**
     * Set true in onResume and false in onPause, and read through isRunning.
     */
    private boolean mRunning;
    /**
     * Created in onCreate; onResume and onPause both dereference it, so it must exist before
     * either runs.
     */
    private Handler mRefreshHandler;

    public TabUptimeUI() {
        super();
    }

    /**
     * These accessors return null before onCreate has run or when the layout lacks the matching
     * ID.
     */
    public static TextView getDeviceUptimeView(TabUptimeUI ui) {
        return ui.mDeviceUptime;
    }

    public static TextView getUptime24View(TabUptimeUI ui) {
        return ui.mUptime24;
    }

    public static TextView getFullscreenUptimeView(TabUptimeUI ui) {
        return ui.mUptimeFullscreen;
    }

    public static TextView getWidgetUptimeView(TabUptimeUI ui) {
        return ui.mUptimeWidget;
    }

    /**
     * Returns true if the uptime view are currently displayed and being refreshed.
     */
    public static boolean isRunning(TabUptimeUI ui) {
        return ui.mRunning;
    }

    /**
     * Returns the handler to post messages to refresh the uptime views.
     */
    public static Handler getRefreshHandler(TabUptimeUI ui) {
        return ui.mRefreshHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.tab_uptime);
        } catch (Throwable th) {
            // If this second inflation also throws, the exception leaves onCreate.
            Log.e(logTag, "Failed to load tab_uptime Layout", th);
            // Retry inflating the layout with a custom view factory.
            LayoutInflater inflater = LayoutInflater.from(this).cloneInContext(this);
            inflater.setFactory(new UptimeViewFactory(this));
            View customView = inflater.inflate(R.layout.tab_uptime, null);
            setContentView(customView);
        }

        TextView topText = (TextView) findViewById(R.id.topText);
        // Pattern.quote makes "$APP" match literally, since a bare $ is a regex end anchor; for
        // example "Welcome to $APP" has the widget name put in its place.
        topText.setText(getString(R.string.uptime_settings__top_label).
                replaceAll(Pattern.quote("$APP"), getString(R.string.widget_name))
                );
        mDeviceUptime      = (TextView) findViewById(R.id.textDeviceUptime);
        mUptime24          = (TextView) findViewById(R.id.text24Uptime);
        mUptimeFullscreen  = (TextView) findViewById(R.id.textFullscreenUptime);
        mUptimeWidget      = (TextView) findViewById(R.id.textWidgetUptime);

        // Every message sent to this handler is dispatched to UptimeRefreshCallback; onResume and
        // onPause use message code 1.
        mRefreshHandler = new Handler(new UptimeRefreshCallback(this));

        // One listener instance serves all three share buttons.
        ShareClickListener shareClickListener = new ShareClickListener(this);
        View btnShareIcon;
        btnShareIcon = findViewById(R.id.btnShareIconDeviceUptime);
        // Each share button is optional in the layout, and a missing one is skipped.
        if (btnShareIcon != null) {
            btnShareIcon.setOnClickListener(shareClickListener);
        }
        btnShareIcon = findViewById(R.id.btnShareIcon24Uptime);
        if (btnShareIcon != null) {
            btnShareIcon.setOnClickListener(shareClickListener);
        }
        btnShareIcon = findViewById(R.id.btnShareIconRalfUptime);
        if (btnShareIcon != null) {
            btnShareIcon.setOnClickListener(shareClickListener);
        } else {
            Log.w(logTag, "Sharing buttons not available");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRunning = false;
        // Removing queued message 1 keeps refreshes from running while the screen is paused.
        mRefreshHandler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        WidgetBroadcaster.notifyResumed(this);

        mRunning = true;
        // Starts the refresh cycle at once rather than after a delay.
        mRefreshHandler.sendEmptyMessage(1);
    }

    // ---------------------------------------------------------------------------

    /**
     * Formats the device uptime, i.e. the time since boot.
     * <p/>
     * {@link SystemClock#elapsedRealtime()}:
     * Returns milliseconds since boot, including time spent in sleep.
     *
     * @param context A context to access resources.
     * @return A text representation of uptime
     */
    public static String formatUptime(Context context) {
        String uptimeDescription = "??";

        // Integer division drops the milliseconds; elapsedRealtime keeps counting through deep
        // sleep.
        long realTimeSeconds = (SystemClock.elapsedRealtime() / 1000);

        // Example: 90061 s gives d = 1 (86400 s), leaving 3661 s, so h = 1, then 61 s, so m = 1
        // and s = 1.
        final long d = realTimeSeconds / (24 * 3600);
        realTimeSeconds -= d * 3600 * 24;
        final long h = realTimeSeconds / 3600;
        realTimeSeconds -= h * 3600;
        final long m = realTimeSeconds / 60;
        final long s = realTimeSeconds - m * 60;

        int resId;
        // One day uses the singular string, more than one day the plural, and zero days the
        // hours-only string; each receives d, h, m, s as longs in that order.
        if (d == 1) {
            resId = R.string.uptime_settings__uptime_1day;
        } else if (d > 0) {
            resId = R.string.uptime_settings__uptime_Ndays;
        } else {
            resId = R.string.uptime_settings__uptime_0days;
        }

        try {
            // getString with arguments formats through String.format, so a format string that does
            // not match these four long arguments throws and yields "??".
            uptimeDescription = context.getString(resId, d, h, m, s);
        } catch (Exception e) {
            Log.d(logTag, "uptime failed to format: " + e.toString());
            uptimeDescription = "??";
        }
        return uptimeDescription;
    }

    /**
     * Formats the sum of the uptimes (in seconds) stored under the given preference keys.
     *
     * @param context A context to access a clock app context.
     * @return A text representation of uptime
     */
    public static String formatStoredUptime(
            Context context,
            String prefsKeyBaseName,
            String prefsKeyLastStartBaseName) {

        // If the app context or its preferences are null, the method returns "??".
        ClockAppContext app = ClockApp.getAppContext(context);

        if (app != null) {
            PrefsStorage pp = app.getPrefs();

            if (pp != null) {
                long now = 0;
                long last = 0;
                String uptimeDescription = "??";

                // A null key leaves that part at zero, so one stored value can be formatted alone.
                if (prefsKeyBaseName != null) {
                    now = pp.getLong(prefsKeyBaseName, 0L);
                }

                if (prefsKeyLastStartBaseName != null) {
                    last = pp.getLong(prefsKeyLastStartBaseName, 0L);
                }

                // now is the sum of both stored uptimes
                now += last;

                // Example: stored 3000 plus last 600 gives 3600, so d = 0, h = 1, m = 0, s = 0,
                // and the zero-days string is chosen.
                final long d = now / (24 * 3600);
                now -= d * 3600 * 24;
                final long h = now / 3600;
                now -= h * 3600;
                final long m = now / 60;
                final long s = now - m * 60;

                int resId;
                if (d == 1) {
                    resId = R.string.uptime_settings__uptime_1day;
                } else if (d > 0) {
                    resId = R.string.uptime_settings__uptime_Ndays;
                } else {
                    resId = R.string.uptime_settings__uptime_0days;
                }

                try {
                    uptimeDescription = context.getString(resId, d, h, m, s);
                } catch (Exception e) {
                    Log.d(logTag, "uptime failed to format: " + e.toString());
                    uptimeDescription = "??";
                }

                return uptimeDescription;
            }
        }

        return "??";
    }
}
