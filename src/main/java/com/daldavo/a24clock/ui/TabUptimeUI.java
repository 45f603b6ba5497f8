/*
 * Shows the device uptime and three accumulated uptime totals read from the app's preferences,
 * refreshing them about once a second while the screen is resumed. onCreate inflates the layout,
 * caches the four text views and builds a handler whose message 1 rewrites all four texts and
 * requeues itself only while mResumed is true. onResume sets that flag and posts the first tick;
 * onPause clears it and drops any pending tick, which ends the loop. Below Android O, share
 * buttons open ShareUI with a text type taken from the button's tag.
 */
package com.daldavo.a24clock.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.error.ExceptionHandlerActivity;
import com.daldavo.a24clock.pub.app.ClockApp;

import java.util.regex.Pattern;

import dorvanix.ClockAppContext;
import dorvanix.PrefsStore;
import dorvanix.WidgetClockThread;

public class TabUptimeUI extends ExceptionHandlerActivity {
    private static final String TAG = "@@" + TabUptimeUI.class.getSimpleName();
    /**
     * Set in onResume and cleared in onPause; the tick checks it before rescheduling, so no new
     * tick is queued once the screen is paused.
     */
    private boolean mResumed;
    private TextView mDeviceUptimeView;
    private TextView mUptime24View;
    private TextView mFullscreenUptimeView;
    private TextView mWidgetUptimeView;
    private Handler mTickHandler;

    public TabUptimeUI() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.tab_uptime);
        } catch (Throwable t) {
            // Fall back to an inflater that replaces image buttons by hidden ones.
            Log.e(TAG, "Failed to load tab_uptime Layout", t);
            // The cloned inflater carries the factory for this inflation only; returning null for
            // other tags leaves them to normal inflation.
            LayoutInflater orig = LayoutInflater.from(this);
            LayoutInflater inflater = orig.cloneInContext(this);
            inflater.setFactory(new LayoutInflater.Factory() {
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    if ("ImageButton".equals(name)) {
                        ImageButton img = new ImageButton(context);
                        img.setVisibility(View.GONE);
                        return img;
                    }
                    return null;
                }
            });

            setContentView(inflater.inflate(R.layout.tab_uptime, null));
        }

        TextView txtTop = (TextView) findViewById(R.id.topText);
        // Pattern.quote makes "$APP" match literally, since an unquoted $ would be a regex anchor.
        txtTop.setText(
                getString(R.string.uptime_settings__top_label).replaceAll(
                        Pattern.quote("$APP"),
                        getString(R.string.widget_name)));

        mDeviceUptimeView = (TextView) findViewById(R.id.textDeviceUptime);
        mUptime24View = (TextView) findViewById(R.id.text24Uptime);
        mFullscreenUptimeView = (TextView) findViewById(R.id.textFullscreenUptime);
        mWidgetUptimeView = (TextView) findViewById(R.id.textWidgetUptime);

        // Refreshes the uptime texts about once per second while resumed.
        mTickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    // Taken before the texts are formatted so the next delay can subtract the time
                    // spent updating.
                    long startMs = SystemClock.elapsedRealtime();

                    mDeviceUptimeView.setText(formatDeviceUptime(TabUptimeUI.this));

                    // The 24 total adds the weighted and fullscreen counters; the next two calls
                    // show fullscreen alone and widget alone by passing null for the other key.
                    mUptime24View.setText(formatAccumulatedUptime(TabUptimeUI.this,
                            "accum_weighted_uptime_s",
                            "accum_fullscreen_s"));

                    mFullscreenUptimeView.setText(formatAccumulatedUptime(TabUptimeUI.this,
                            null /*ignore weighted*/,
                            "accum_fullscreen_s"));

                    mWidgetUptimeView.setText(formatAccumulatedUptime(TabUptimeUI.this,
                            "accum_widget_s",
                            null /*ignore fullscreen*/));

                    if (mResumed) {
                        // Example: an update taking 30 ms gives a 970 ms delay; a negative delta
                        // or one of 1000 ms or more falls back to a full second.
                        long delta = SystemClock.elapsedRealtime() - startMs;
                        if (delta < 0 || delta >= 1000) {
                            delta = 1000;
                        } else {
                            delta = 1000 - delta;
                        }
                        mTickHandler.sendEmptyMessageDelayed(1, delta);
                    }
                    break;
                }
                // Returning false leaves the message to the Handler's own handleMessage as well.
                return false;
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays -1 for a missing, non-String or unrecognised tag, in which case nothing is
                // started.
                int textType = -1;
                Object tag = v.getTag();
                if (tag instanceof String) {
                    String s = (String) tag;
                    if ("devup".equals(s)) {
                        textType = 0;
                    } else if ("24up".endsWith(s)) {
                        textType = 1;
                    } else if ("ralfup".equals(s)) {
                        textType = 2;
                    }
                }

                if (textType != -1) {
                    Intent intent = new Intent(TabUptimeUI.this, ShareUI.class);
                    intent.putExtra("sharedUi.textType", textType);
                    // Lets the share screen be cleared from the task when the task is reset.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(intent);
                }
            }
        };

        bindShareButton(listener, R.id.btnShareIconDeviceUptime);
        bindShareButton(listener, R.id.btnShareIcon24Uptime);
        bindShareButton(listener, R.id.btnShareIconRalfUptime);
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        // Drops a tick already queued, since mResumed alone only stops future rescheduling.
        mTickHandler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        WidgetClockThread.onWidgetEvent(this);
        mResumed = true;
        // The first tick runs immediately so the texts are current as soon as the screen returns.
        mTickHandler.sendEmptyMessage(1);
    }

    /**
     * Ignores ids absent from the layout; on Android O and later the button is disabled and made
     * invisible, keeping its space, instead of receiving the listener.
     */
    public final void bindShareButton(View.OnClickListener listener, int id) {
        View imgShare = findViewById(id);
        if (imgShare != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imgShare.setEnabled(false);
                imgShare.setVisibility(View.INVISIBLE);
            } else {
                imgShare.setOnClickListener(listener);
            }
        }
    }

    /**
     * Adds the stored second counters for each non-null key (a null key or absent value counts as
     * 0) and splits the sum into days, hours, minutes and seconds; returns "??" when the core, the
     * prefs store or the formatting is unavailable.
     */
    public static String formatAccumulatedUptime(Context context,
            String keyWeighted, String keyFull) {
        ClockAppContext appContext = ClockApp.getCore(context);
        if (appContext == null) {
            return "??";
        }
        PrefsStore prefs = appContext.getPrefsStore();
        if (prefs == null) {
            return "??";
        }

        long val = 0;
        val += keyWeighted == null ? 0 : prefs.getLong(keyWeighted, 0);
        val += keyFull == null ? 0 : prefs.getLong(keyFull, 0);

        // Example: 90061 s gives sec 1, then 1501 min gives min 1, then 25 h gives hour 1 and days
        // 1.
        long sec = val % 60;
        val /= 60;
        long min = val % 60;
        val /= 60;
        long hour = val % 24;
        val /= 24;
        long days = val;
        int resid;
        // One day uses the singular string, more than one the plural and zero its own form; all
        // three receive the same four arguments.
        if (days == 1) {
            resid = R.string.uptime_settings__uptime_1day;
        } else if (days > 0) {
            resid = R.string.uptime_settings__uptime_Ndays;
        } else {
            resid = R.string.uptime_settings__uptime_0days;
        }

        try {
            // Any exception thrown while formatting yields "??" instead of propagating into the
            // tick.
            return context.getString(resid, days, hour, min, sec);
        } catch (Exception e) {
            return "??";
        }
    }

    /**
     * Same breakdown as formatAccumulatedUptime, but from milliseconds since boot truncated to
     * whole seconds, and it needs no prefs.
     */
    public static String formatDeviceUptime(Context context) {
        // Note: we use a monotonic uptime counter that continues
        // counting whether the device is in deep sleep or not.
        long val = SystemClock.elapsedRealtime();
        // Example: 3725999 ms becomes 3725 s, giving 5 s, 2 min, 1 h and 0 days.
        val /= 1000; // ms -> s
        long sec = val % 60;
        val /= 60;
        long min = val % 60;
        val /= 60;
        long hour = val % 24;
        val /= 24;
        long days = val;
        int resid;
        if (days == 1) {
            resid = R.string.uptime_settings__uptime_1day;
        } else if (days > 0) {
            resid = R.string.uptime_settings__uptime_Ndays;
        } else {
            resid = R.string.uptime_settings__uptime_0days;
        }

        try {
            return context.getString(resid, days, hour, min, sec);
        } catch (Exception e) {
            return "??";
        }
    }

}
