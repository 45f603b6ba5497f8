package com.daldavo.a24clock.ui;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.app.OneShotService;
import com.daldavo.a24clock.error.ExceptionHandlerActivity;
import com.daldavo.a24clock.pub.app.ClockApp;

import dorvanix.AnalyticsEvents;
import dorvanix.AppLogTags;
import dorvanix.ClockAppContext;
import dorvanix.FullscreenSettings;
import dorvanix.GlobalSettings;
import dorvanix.PrefsStore;
import dorvanix.ViewCompatHelper;

/**
 * Displays the clock fullscreen.
 */
public class FullscreenUI extends ExceptionHandlerActivity {

    public static final String TAG = "@@" + FullscreenUI.class.getSimpleName();
    /**
     * The same key is used for the launch intent extra and the saved instance state, so the
     * play-once flag survives recreation.
     */
    private static final String KEY_PLAY_STARTUP_SOUND = "mPlaySound";

    public FullscreenSettings mPrefs;
    public ClockAppContext mCore;
    public ImageView mAmPmView;
    public ImageView mDigitsView;
    public Runnable mTickRunnable;
    public Handler mUiHandler;

    /**
     * Uptime in ms at the first tick after resume. A value of 0 means no usage interval is open.
     */
    public long mResumeTime;
    public ClockAppContext.ClockBitmap mFrameState;
    /**
     * Cleared once fitAmPmIcon succeeds and never set again, so the AM/PM scale is computed once
     * per activity instance.
     */
    public boolean mNeedsScaling = true;
    /**
     * Cleared after the startup sound plays, so a recreated activity does not play it again.
     */
    public boolean mPlaySound = true;

    /**
     * If not already done, use the current bitmap width to scale the view so
     * that the AM/PM fits within the fullscreen view. This is done exactly
     * once.
     *
     * @param bitmap The bitmap which width is considered as 0.5 of the view.
     */
    public final boolean fitAmPmIcon(Bitmap bitmap) {
        // Returns false while layout sizes are not usable. mNeedsScaling stays true, so the next
        // tick retries.
        if (!mNeedsScaling) {
            // done already
            return true;
        }

        Resources res = getResources();
        Drawable amPmRef = res.getDrawable(R.drawable.am_fs);

        int targetH = amPmRef.getIntrinsicHeight();
        if (targetH <= 0) {
            return false;
        }

        // The height of the AM/PM image is limited to 1/6th of the screen.
        int hLimit = mDigitsView.getHeight() / 6;

        // Example: digits view 1200x600 and bitmap 800x200 give hLimit 600/6=100 and wLimit
        // (0.5*200/800)*1200=150. The result is min(100,150,200)=100. A 150 px tall icon then
        // scales by 0.667.
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        if (bw > 0) {
            // The width of the bitmap is taken as half of the view width.
            int wLimit = (int) ((.5f * bh / bw) * mDigitsView.getWidth());
            hLimit = Math.min(hLimit, wLimit);
        }

        if (bh > 0) {
            // Never taller than the bitmap itself.
            hLimit = Math.min(hLimit, bh);
        }

        // Views that are not laid out yet have height 0, which drives hLimit to 0.
        if (hLimit <= 0) {
            // Not yet. Wait a little longer.
            return false;
        }

        // If the icon already fits, no matrix is set, but the work is still marked done below.
        if (targetH > hLimit) {
            // Needs scaling.
            if (mAmPmView != null) {
                float ratio = hLimit / (float) targetH;
                mAmPmView.setScaleType(ImageView.ScaleType.MATRIX);
                Matrix m = new Matrix();

                // Scale around the icon's bottom-right corner.
                int imgW = amPmRef.getIntrinsicWidth();
                // Pivoting at (width, height) keeps the scaled icon anchored at its bottom-right
                // corner.
                m.setScale(ratio, ratio, imgW, targetH);
                mAmPmView.setImageMatrix(m);
            }
        }

        mNeedsScaling = false;
        return true;
    }


    public final void applyWindowFlags() {
        // Full-screen or not?

        boolean fullscreen = !mPrefs.isShowNotif();
        Window w = getWindow();
        // The mask is FLAG_FULLSCREEN, so this call both sets and clears the flag.
        w.setFlags(fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Pick a layer type for the root view depending on the fullscreen mode

        View v = findViewById(R.id.fullscreen_root);
        if (v != null) {
            int layerType;
            if (fullscreen) {
                // hardware layer on API 14+, software layer below
                layerType = AppLogTags.isAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ?
                        View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE;
            } else {
                layerType = View.LAYER_TYPE_NONE;
            }

            ViewCompatHelper.get().setLayerType(v, layerType);
        }

        // Keep screen on or not?

        if (mPrefs.isKeepScreenOn()) {
            // FLAG_KEEP_SCREEN_ON is set here and cleared below, so the window follows the setting.
            w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Adds whole seconds since mResumeTime to "accum_fullscreen_s" and closes the interval.
     * Example: resume at 10000 ms and now 73500 ms add 63 s.
     */
    public final void accumulateUsage() {
        if (mResumeTime <= 0) {
            return;
        }
        long delta = SystemClock.uptimeMillis() - mResumeTime;
        // convert to seconds
        delta = delta / 1000;

        // Under one second, the method returns without resetting mResumeTime, so the interval
        // stays open and keeps accumulating; onPause closes it.
        if (delta <= 0) {
            return;
        }
        if (delta > Integer.MAX_VALUE) {
            return;
        }

        final PrefsStore store = mCore.getPrefsStore();

        final String prefKey = "accum_fullscreen_s";
        long old = store.getLong(prefKey, 0);
        old += delta;
        store.putLong(prefKey, old);

        store.commit(mCore.getContext());

        mResumeTime = 0;
    }

    public final void openPrefs() {
        Intent intent = new Intent(FullscreenUI.this, PrefsTabUI.class);
        intent.putExtra("_fs_show_tool", mPrefs.isShowTool());
        intent.putExtra("_fs_show_notif", mPrefs.isShowNotif());
        // Request code 2 is matched in onActivityResult to reapply the settings.
        startActivityForResult(intent, 2);
    }

    public final void updatePrefButton() {
        View v = findViewById(R.id.pref_button);

        // Set visible by default, since we're in fullscreen mode.
        v.setVisibility(View.VISIBLE);

        // Pick some nominal visibility, either 50% or 10%
        float alpha = mPrefs.isShowTool() ? 0.5f : .1f;
        // Example: alpha 0.1 becomes 25 of 255 on the older-API background path.
        if (AppLogTags.isAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // On Honeycomb+, set the alpha of the view itself
            ViewCompatHelper.get().setAlpha(v, alpha);
        } else {
            // on pre-Honeycomb, we apply the alpha to the preference button background (if
            // available).
            Drawable bkg = v.getBackground();
            if (bkg != null) {
                bkg.setAlpha((int) (alpha * 255f));
            }
        }

        // Clicking the button opens the preferences.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrefs();
            }
        });
    }

    /**
     * Bind views to event handlers.
     */
    public final void bindViews() {
        mAmPmView = (ImageView) findViewById(R.id.am_pm_bmp);
        if (mAmPmView != null) {
            mAmPmView.setVisibility(View.GONE);
        }

        mDigitsView = (ImageView) findViewById(R.id.digits);
        mDigitsView.setAdjustViewBounds(true);

        mDigitsView.setClickable(true);
        mDigitsView.setFocusable(true);
        // Tapping the digits sends the same user-clock action that the widget receiver forwards to
        // OneShotService.
        mDigitsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(FullscreenUI.this, OneShotService.class);
                serviceIntent.setAction("com.daldavo.intent.action.ACTION_USER_CLOCK");
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -43);
                serviceIntent.putExtra("com.daldavo.extra.TOUCH_NO_EE", true);

                OneShotService.startServiceSafely(v.getContext(), serviceIntent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PrefsTabUI sets its own launch intent as result data, so data is non-null when it
        // returns that way.
        if (requestCode == 2 && data != null) {
            // We come back from the prefs activity

            applyWindowFlags();
            updatePrefButton();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCore = ClockApp.getCore(this);
        mPrefs = new FullscreenSettings(getApplicationContext());

        setContentView(R.layout.fullscreen_ui);

        // The intent extra overrides the default. onRestoreInstanceState later overrides it again
        // with the saved value.
        mPlaySound = getIntent().getBooleanExtra(KEY_PLAY_STARTUP_SOUND, mPlaySound);

        bindViews();

        // Analytics
        mCore.getAnalytics().sendScreen(
                AnalyticsEvents.Screen.Fullscreen_UI);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.string.menu_settings, 0, R.string.menu_settings)
            .setIcon(R.drawable.ic_menu_settings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.menu_settings:
                openPrefs();
                return true;

            case R.string.menu_report_feedback:
                return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the tick messages
        if (mUiHandler != null) {
            // Nulling mUiHandler also makes any TickCallback already running skip its reschedule,
            // because it checks mUiHandler first.
            mUiHandler.removeMessages(TickCallback.MSG_ID);
            mUiHandler = null;
        }

        accumulateUsage();
        mResumeTime = 0;

        // Analytics
        ClockApp.getCore(this).getAnalytics().pause();
        // Cancel any pending postCallback.
        mCore.removeCallback(mTickRunnable);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mPlaySound = savedInstanceState.getBoolean(KEY_PLAY_STARTUP_SOUND, mPlaySound);
    }

    @Override
    public void onResume() {
        super.onResume();

        GlobalSettings settings = mCore.getGlobalSettings();

        // If auto-play is requested and supported, and we haven't played it yet, do it now.
        boolean canPlay = mPlaySound &&
                settings.isStartupEnabled() &&
                !settings.isStartupPlayed();

        if (canPlay) {
            playStartupSound();
        }

        // Start the handler
        mUiHandler = new Handler(new TickCallback());
        mUiHandler.sendEmptyMessageDelayed(TickCallback.MSG_ID, 10);

        // Create the tick postCallback if needed. This will post an event that will tick
        // new events as needed.
        if (mTickRunnable == null) {
            // Created once and reused, so removeCallback in onPause matches the instance posted
            // here.
            mTickRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mCore.isActive()) {
                        // Trigger a UI update if we don't have one already scheduled
                        if (!mUiHandler.hasMessages(TickCallback.MSG_ID)) {
                            // Scheduling only when nothing is pending prevents two tick chains
                            // from running side by side.
                            mUiHandler.sendEmptyMessageDelayed(TickCallback.MSG_ID, 100);
                        }
                    } else {
                        // When the core is inactive, the open usage interval is flushed instead of
                        // ticking.
                        accumulateUsage();
                    }
                }
            };
        }

        mCore.postCallback(mTickRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_PLAY_STARTUP_SOUND, mPlaySound);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        updatePrefButton();
        applyWindowFlags();
    }


    /**
     * The sound waits for the first pre-draw so it starts with the first frame. The listener
     * removes itself after one run. Without a digits view, nothing plays.
     */
    public final void playStartupSound() {
        if (mDigitsView != null) {
            ViewTreeObserver vto = mDigitsView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mCore.playSound(R.raw.startup_low, 1);

                    // we only need to play it once.
                    mDigitsView.getViewTreeObserver().removeOnPreDrawListener(this);
                    mPlaySound = false;

                    return true;
                }
            });
        }
    }

    public final void updateDigits() {
        if (mDigitsView != null) {
            boolean mode24 = !mPrefs.is12HourMode();
            float scale = mPrefs.getFontScale();
            // The previous frame state is passed back in and replaced by the returned one.
            mFrameState = mCore.createClockBitmap(mFrameState, mode24, scale, true);

            Bitmap b = mFrameState.bitmap;
            if (b != null) {
                mDigitsView.setImageBitmap(b);

                if (mAmPmView != null) {
                    int amPm = mFrameState.amPm;
                    // An amPm of 0 hides the icon, a positive value shows AM, and a negative value
                    // shows PM.
                    if (amPm == 0) {
                        // hide the am/pm icon.
                        mAmPmView.setVisibility(View.INVISIBLE);
                    } else {
                        // Until fitting succeeds, the icon keeps its earlier visibility, which
                        // starts as GONE from bindViews.
                        if (!mNeedsScaling || fitAmPmIcon(b)) {
                            // not scaling or we already fit the bitmap.
                            int resource = amPm > 0 ? R.drawable.am_fs : R.drawable.pm_fs;
                            mAmPmView.setImageResource(resource);
                            mAmPmView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Refresh the UI at each tick time.
     */
    public class TickCallback implements Handler.Callback {

        public static final int MSG_ID = 42;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_ID && mUiHandler != null) {
                // Returning without rescheduling stops the tick chain until mTickRunnable
                // schedules it again.
                if (!mCore.isActive()) {
                    return false;
                }
                long now = SystemClock.uptimeMillis();

                updateDigits();

                // The usage interval starts at the first drawn tick, so time before the first
                // frame is not counted.
                if (mResumeTime == 0) {
                    mResumeTime = now;
                }

                // Schedule next wake up at 1 sec
                long next;
                // Clamp so that now + 1000 cannot overflow near Long.MAX_VALUE.
                if (Long.MAX_VALUE - now > 1000L) {
                    next = now + 1000L;
                } else {
                    next = Long.MAX_VALUE;
                }
                // The time is absolute uptime. Each tick reschedules itself one second later.
                mUiHandler.sendEmptyMessageAtTime(MSG_ID, next);
            }
            return false;
        }
    }
}
