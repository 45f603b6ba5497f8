/*
 * Shows the clock full screen: the app component renders a digits bitmap into mDigitsView, and an
 * optional AM/PM image is scaled once to fit beside it. onCreate finds the views, onStart applies
 * the window flags and the preferences button, and onResume registers the update task, posts a
 * delayed handler message and may add a pre-draw hook. onPause undoes these steps and adds the
 * fullscreen seconds since mStartTimeMillis to a stored total. The static accessors at the end let
 * the listener, handler-callback and update-task objects built with this activity read and change
 * its private state and call its private helpers.
 */
package com.daldavo.a24clock.pub.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.pub.error.ExceptionHandlerActivity;
import com.daldavo.a24clock.pub.error.FeedbackReporterUI;

import dorvanix.ClockAppContext;
import dorvanix.ClockImage;
import dorvanix.AlarmSettings;
import dorvanix.ClockPrefs;
import dorvanix.PrefsStorage;
import dorvanix.AnalyticsScreen;
import dorvanix.DisplayUtil;
import dorvanix.SdkVersion;
import dorvanix.UpdateTask;
import dorvanix.PrefButtonClickListener;
import dorvanix.DigitsClickListener;
import dorvanix.PreDrawListener;
import dorvanix.HandlerCallback;

/**
 * A fullscreen activity to display the clock.
 */
public class FullscreenUI extends ExceptionHandlerActivity {

    public static final String TAG = FullscreenUI.class.getSimpleName();

    /**
     * Same key for the launching intent extra and the saved instance state bundle, so a restored
     * value overrides the intent's value.
     */
    private static final String KEY_PLAY_SOUND = "mPlaySound";

    /**
     * Request code matched in onActivityResult to re-apply the settings after the preferences
     * screen closes.
     */
    private static final int REQUEST_PREFERENCES = 2;

    /**
     * Message "what" posted 10 ms after each resume and removed on pause, so no stale message
     * reaches a paused activity.
     */
    private static final int CALLBACK_WHAT_ALIGN_DIGITS = 42;

    private ImageView mDigitsView;
    private ImageView mAmPmView;

    /**
     * Defaults to true, may be overridden by the intent extra and then by saved state; onResume
     * adds the pre-draw hook only while it is true.
     */
    private boolean mPlaySound = true;

    /**
     * Kept between updates because the previous image is passed back into getClockImage.
     */
    private ClockImage mClockImage;
    private Handler mHandler;
    private ClockAppContext mAppComponent;

    private AlarmSettings mSettings;

    private Runnable mUpdateTask;
    /**
     * Stays true until fitAmPmImage manages to size the AM/PM image; after that the scale matrix
     * is not recomputed for this activity instance.
     */
    private boolean mAmPmSizePending = true;

    /** Uptime in milliseconds when the fullscreen time started counting. Only valid when > 0. */
    private long mStartTimeMillis;

    // -- Helpers

    private void openPreferences() {
        // The current toolbar and notification settings go along as extras; the preferences screen
        // returns that intent as result data, which onActivityResult needs to be non-null.
        Intent intent = new Intent(this, PrefsTabUI.class);
        intent.putExtra("_fs_show_tool", mSettings.isShowToolbar());
        intent.putExtra("_fs_show_notif", mSettings.isShowNotif());
        startActivityForResult(intent, REQUEST_PREFERENCES);
    }

    private void initViews() {
        mAmPmView = (ImageView) findViewById(R.id.am_pm_bmp);
        // findViewById may return null for this id, so every later use of mAmPmView is
        // null-checked; the view stays hidden until an image is first shown.
        if (mAmPmView != null) {
            mAmPmView.setVisibility(View.GONE);
        }

        // Unlike the AM/PM view this one is not null-checked here, so the layout must contain
        // R.id.digits.
        mDigitsView = (ImageView) findViewById(R.id.digits);
        mDigitsView.setAdjustViewBounds(true);
        mDigitsView.setClickable(true);
        mDigitsView.setFocusable(true);
        mDigitsView.setOnClickListener(new DigitsClickListener(this));
    }

    /**
     * Update the digits view based on the current time and the app's preferences.
     */
    private void updateClockImage() {
        if (mDigitsView == null) {
            return;
        }

        // Settings are read on every update, so changes made in the preferences apply on the next
        // refresh.
        boolean isEpoch = !mSettings.isEpochDisabled();
        float threshold = mSettings.getThreshold();

        mClockImage = mAppComponent.getClockImage(mClockImage, isEpoch, threshold, true);
        Bitmap bm = mClockImage.bitmap;

        if (bm != null) {
            mDigitsView.setImageBitmap(bm);

            if (mAmPmView != null) {
                // A zero amPm hides the indicator with INVISIBLE, which keeps its layout space;
                // positive selects the AM drawable, negative the PM drawable.
                if (mClockImage.amPm == 0) {
                    mAmPmView.setVisibility(View.INVISIBLE);
                } else if (!mAmPmSizePending || fitAmPmImage(bm)) {
                    mAmPmView.setImageResource(mClockImage.amPm > 0 ?
                            R.drawable.am_fs : R.drawable.pm_fs);
                    mAmPmView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private boolean fitAmPmImage(Bitmap clockBm) {
        if (mAmPmSizePending) {

            Drawable amImg = getResources().getDrawable(R.drawable.am_fs);
            int th = amImg.getIntrinsicHeight();
            if (th <= 0) {
                return false;
            }
            int dw = amImg.getIntrinsicWidth();

            // The target height starts at one sixth of the digits view height, then is capped by
            // the two limits below; e.g. view 600x900 and bitmap 300x100 give min(150, 100, 100) =
            // 100.
            int targetMaxHeight = mDigitsView.getHeight() / 6;

            int ci_width = clockBm.getWidth();
            int ci_height = clockBm.getHeight();

            if (ci_width > 0) {
                // Limit to half the clock height as scaled to the view width.
                int guessMaxHeight = (int) (mDigitsView.getWidth() * (0.5f * ci_height / ci_width));

                targetMaxHeight = Math.min(targetMaxHeight, guessMaxHeight);
            }

            if (ci_height > 0) {
                targetMaxHeight = Math.min(targetMaxHeight, ci_height);
            }

            // A zero or negative target means the views are not measured yet; returning false
            // leaves mAmPmSizePending set so sizing is tried again.
            if (targetMaxHeight <= 0) {
                return false;
            }

            if (th > targetMaxHeight && mAmPmView != null) {
                // The image is too high -> resize it
                mAmPmView.setScaleType(ImageView.ScaleType.MATRIX);

                Matrix matrix = new Matrix();
                // With th = 120 and targetMaxHeight = 100 the scale is 100 / 120 ≈ 0.83 on both
                // axes, keeping the aspect ratio.
                float scale = (float) targetMaxHeight / th;
                // Scaling pivots on the drawable's bottom-right corner (dw, th), so the shrunk
                // image stays anchored there.
                matrix.setScale(scale, scale, dw, th);
                mAmPmView.setImageMatrix(matrix);
            }

            Log.d(TAG, String.format("am/pm size: cw=%d x ch=%d, dh=%d > th=%d",
                    ci_width, ci_height, th, targetMaxHeight));

            // Cleared only after every check passed, so the size is computed once per activity
            // instance.
            mAmPmSizePending = false;
        }

        return true;
    }

    /**
     * Sets the fullscreen and keep-screen-on window flags according to the settings.
     */
    private void applyFullscreenFlags() {
        // Fullscreen mode is on exactly when the notification bar is not to be shown.
        boolean on = !mSettings.isShowNotif();

        // The mask limits the change to the FLAG_FULLSCREEN bit, so the same call both sets and
        // clears it.
        getWindow().setFlags(
                on ?  WindowManager.LayoutParams.FLAG_FULLSCREEN : 0x0,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View root = findViewById(R.id.fullscreen_root);
        if (root != null) {
            // Passes a visibility level chosen by SDK version when fullscreen is on, and 0 when
            // the status bar should show.
            DisplayUtil.getInstance().setSystemUiVisibility(root, on ? (SdkVersion.isAtLeast(14) ? 2 : 1) : 0);
        }

        // FLAG_KEEP_SCREEN_ON is set here and cleared below, so the window follows the setting.
        if (mSettings.isKeepScreenOn()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Makes the preferences button visible, more opaque when the toolbar
     * setting is on, and hooks its click listener.
     */
    private void setupPrefButton() {
        View v = findViewById(R.id.pref_button);
        v.setVisibility(View.VISIBLE);

        // Below API 11 the alpha is applied to the background as an int: 0.5 gives (int)(127.5) =
        // 127, 0.1 gives 25.
        float alpha = mSettings.isShowToolbar() ? 0.5f : 0.1f;

        // Older platforms lack per-view alpha, so only the background drawable is faded, and
        // nothing changes if there is none.
        if (SdkVersion.isAtLeast(11)) {
            DisplayUtil.getInstance().setAlpha(v, alpha);
        } else {
            Drawable d = v.getBackground();
            if (d != null) {
                d.setAlpha((int) (alpha*255f));
            }
        }

        v.setOnClickListener(new PrefButtonClickListener(this));
    }

    /** Adds the fullscreen time elapsed since the start time to the stored
     *  "accum_fullscreen_s" total and resets the start time to 0.
     *  Does nothing if no start time is set.
     */
    private void recordFullscreenUptime() {
        if (mStartTimeMillis > 0) {
            // Integer division keeps whole seconds: 2999 ms gives 2, and under one second gives 0,
            // which stores nothing.
            long dt = (SystemClock.uptimeMillis() - mStartTimeMillis) / 1000;
            if (dt > 0 && dt <= Integer.MAX_VALUE) {
                PrefsStorage backend = mAppComponent.getPrefsStorage();

                // Read-modify-write of the running total, committed right away with the
                // application context.
                backend.putLong("accum_fullscreen_s", backend.getLong("accum_fullscreen_s", 0L) + (int) dt);
                backend.commit(mAppComponent.getContext());
                // Reset only after a successful store; onPause still clears it when dt was 0, so
                // sub-second intervals are dropped.
                mStartTimeMillis = 0;
            }
        }
    }

    // ----

    /**
     * Initializes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppComponent = ClockApp.getAppContext(this);
        mSettings = new AlarmSettings(getApplicationContext());

        // The content view must be set before initViews, which looks up the views by id.
        setContentView(R.layout.fullscreen_ui);

        Intent i = getIntent();
        // The intent extra overrides the default; onRestoreInstanceState, which runs later, may
        // override it again.
        mPlaySound = i.getBooleanExtra(KEY_PLAY_SOUND, mPlaySound);

        initViews();

        mAppComponent.getAnalytics().trackScreen(AnalyticsScreen.Fullscreen_UI);
        Log.d(TAG, "Config: " + getResources().getConfiguration().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource ids double as menu item ids, which is what onOptionsItemSelected
        // switches on.
        menu.add(0, R.string.menu_report_feedback, 0,
                R.string.menu_report_feedback)
                .setIcon(R.drawable.ic_menu_feedback);
        menu.add(0, R.string.menu_settings, 0, R.string.menu_settings)
                .setIcon(R.drawable.ic_menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
        case R.string.menu_settings:
            openPreferences();
            break;

        case R.string.menu_report_feedback:
            i = new Intent(this, FeedbackReporterUI.class);
            startActivity(i);
            break;

        default:
            // Unhandled items return false so the framework can process them.
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The handler is dropped on pause, so getHandler returns null until the next onResume
        // creates a new one.
        if (mHandler != null) {
            mHandler.removeMessages(CALLBACK_WHAT_ALIGN_DIGITS);
            mHandler = null;
        }

        // Fullscreen time is stored on every pause, and the interval is closed.
        recordFullscreenUptime();
        // Clears the interval even when recordFullscreenUptime stored nothing because dt was 0.
        mStartTimeMillis = 0;

        ClockApp.getAppContext(this).getAnalytics().flush();

        // Removes the same task instance that onResume added, since mUpdateTask is created once
        // and reused.
        mAppComponent.removeUpdateTask(mUpdateTask);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPlaySound = savedInstanceState.getBoolean(KEY_PLAY_SOUND, mPlaySound);
    }

    @Override
    public void onResume() {
        super.onResume();

        ClockPrefs prefs = mAppComponent.getClockPrefs();
        // The pre-draw hook is added only when sound is wanted, the clock prefs are enabled and
        // they are not suspended.
        if (mPlaySound && prefs.isEnabled() && !prefs.isSuspended()) {
            addPreDrawHook();
        }

        // A fresh handler is made on each resume because onPause sets mHandler to null.
        mHandler = new Handler(new HandlerCallback(this, null));
        mHandler.sendEmptyMessageDelayed(CALLBACK_WHAT_ALIGN_DIGITS, 10);

        // Created lazily once, so add and remove in onResume/onPause always refer to the same
        // object.
        if (mUpdateTask == null) {
            mUpdateTask = new UpdateTask(this);
        }
        mAppComponent.addUpdateTask(mUpdateTask);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_PLAY_SOUND, mPlaySound);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running both on every start re-applies the button opacity and window flags after
        // returning from another activity.
        setupPrefButton();
        applyFullscreenFlags();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-apply the settings when returning from the preferences.
        if (requestCode == REQUEST_PREFERENCES && data != null) {
            applyFullscreenFlags();
            setupPrefButton();
        }
    }

    /** Add the view tree pre-draw hook on the digits view. */
    private void addPreDrawHook() {
        if (mDigitsView != null) {
            ViewTreeObserver vto = mDigitsView.getViewTreeObserver();
            // The listener gets this activity so it can reach private state through the static
            // accessors below.
            vto.addOnPreDrawListener(new PreDrawListener(this));
        }
    }

    // ---- accessors for the helper classes ----

    public static long getStartTime(FullscreenUI that) {
        // These static accessors give the helper objects built with this activity access to its
        // private fields and helpers.
        return that.mStartTimeMillis;
    }

    public static long setStartTime(FullscreenUI that, long newLong) {
        // Returns the assigned value, like a plain assignment expression.
        return that.mStartTimeMillis = newLong;
    }

    public static ImageView getDigitsView(FullscreenUI that) {
        return that.mDigitsView;
    }

    public static Handler getHandler(FullscreenUI that) {
        return that.mHandler;
    }

    public static boolean setPlaySound(FullscreenUI that, boolean newBool) {
        return that.mPlaySound = newBool;
    }

    public static ClockAppContext getAppComponent(FullscreenUI that) {
        return that.mAppComponent;
    }

    /** Calls {@link #recordFullscreenUptime()} */
    public static void saveUptime(FullscreenUI that) {
        that.recordFullscreenUptime();
    }

    public static void refreshClockImage(FullscreenUI that) {
        that.updateClockImage();
    }

    /** Calls {@link #openPreferences()} */
    public static void openPreferencesFor(FullscreenUI that) {
        that.openPreferences();
    }

}
