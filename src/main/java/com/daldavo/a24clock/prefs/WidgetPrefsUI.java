/*
 * Configures one home-screen widget. It reads the widget id from the launching intent, binds the
 * preference screen to that widget's own shared preferences, shows a live preview, and installs
 * the widget from the install button. The result starts as canceled and turns OK only in
 * completeInstall, which pushes fresh remote views to the widget manager and finishes. Id -42 runs
 * the screen as a test, with no provider info and no real install. A delayed handler message is
 * scheduled on resume and removed on pause, and onStop deletes the widget id if the activity
 * finishes still canceled.
 */
package com.daldavo.a24clock.prefs;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;

import java.util.regex.Pattern;

import dorvanix.WidgetClockThread;
import dorvanix.ClockAppContext;
import dorvanix.ComponentNames;
import dorvanix.DisplayUtils;
import dorvanix.WidgetSettings;
import dorvanix.AnalyticsEvents;
import dorvanix.InstallClickListener;
import dorvanix.ClockRootClickListener;
import dorvanix.InstallTimeoutCallback;

/**
 * Activity to configure a widget.
 */
public class WidgetPrefsUI extends PreferenceActivity {

    public static final String TAG = WidgetPrefsUI.class.getSimpleName();
    private DisplayUtils mExceptionHandler;
    private WidgetSettings mWidgetSettings;
    /**
     * Mirrors the last value passed to setResultCode. onStop reads it to decide whether to delete
     * the widget id.
     */
    private int mResultCode;
    private int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Non-null only between onResume and onPause or completeInstall, so the static accessor can
     * return null.
     */
    private Handler mRefreshHandler;
    private AppWidgetProviderInfo mProviderInfo;
    private View mClockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mExceptionHandler = new DisplayUtils(this);
        super.onCreate(savedInstanceState);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra leaves the id invalid, which makes onCreate finish below.
            mWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Set before any early return, so a finish at any point reports canceled.
        setResultCode(RESULT_CANCELED);

        // If they gave us an intent without the widget id, just bail.
        if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid/missing widget id");
            finish();
            return;
        }

        // obtain widget provider info; -42 is the test widget id
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        // The test id has no provider info, so mProviderInfo stays null and the title falls back
        // to the generic widget name.
        if (mWidgetId != -42) {
            mProviderInfo = awm.getAppWidgetInfo(mWidgetId);
        }

        mWidgetSettings = ClockApp.getCore(this).getWidgetSettings(mWidgetId);

        setContentView(R.layout.widget_prefs_ui);

        // force the window width from the dimension resource
        try {
            float width = getResources().getDimension(R.dimen.widget_prefs_width);
            if (width > 0) {
                // Only a positive dimension is applied. Any failure just logs and keeps the
                // default width.
                getWindow().getAttributes().width = (int) width;
            }
        } catch (Exception e) {
            Log.e(TAG, "Forcing WidgetPrefUI width failed", e);
        }

        // Must come before addPreferencesFromResource, so the screen reads and writes this
        // widget's own preferences file.
        getPreferenceManager().setSharedPreferencesName(mWidgetSettings.getPrefsName());
        addPreferencesFromResource(R.xml.prefs_widget);

        // override the activity title with the widget name
        Resources res = getResources();
        String title = res.getString(R.string.widget_settings_title);
        String name;
        if (mProviderInfo != null) {
            name = mProviderInfo.label;
        } else {
            name = getString(R.string.widget_name);
        }
        // remove "... " from the name
        name = name.replace("... ", "");
        title = title.replaceAll(Pattern.quote("$NAME"), name);
        setTitle(title);

        createClockView();
        setupInstallButton();

        ClockApp.getCore(this).getAnalytics().sendScreen(AnalyticsEvents.Screen.Widget_Pref_UI);

        Log.d(TAG, "Config: " + getResources().getConfiguration().toString());
    }

    private void setupInstallButton() {
        Button button = (Button) findViewById(R.id.install);
        button.setOnClickListener(new InstallClickListener(this));
    }

    /**
     * Every result carries the widget id as an extra, as a widget configuration activity returns.
     * It also stores the code for onStop and calls WidgetClockThread.onWidgetEvent.
     */
    private void setResultCode(int resultCode) {
        mResultCode = resultCode;
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        setResult(resultCode, intent);

        WidgetClockThread.onWidgetEvent(this);
    }


    /**
     * These static methods expose the private id, handler and actions to code outside this class.
     */
    public static int getWidgetId(WidgetPrefsUI ui) {
        return ui.mWidgetId;
    }

    public static void installWidget(WidgetPrefsUI ui) {
        ui.completeInstall();
    }

    public static Handler getRefreshHandler(WidgetPrefsUI ui) {
        return ui.mRefreshHandler;
    }

    public static void reapplyClock(WidgetPrefsUI ui) {
        ui.reapplyClock();
    }

    private void createClockView() {
        ViewGroup root = (ViewGroup) findViewById(R.id.clock_root);
        if (root != null) {
            try {
                final ClockAppContext clock = ClockApp.getCore(this);
                // The preview is built as remote views and inflated into clock_root. If building
                // or applying them fails, the failure is only logged and mClockView stays null,
                // which makes reapplyClock do nothing.
                RemoteViews views = clock.createRemoteViews(null, mWidgetId, false);
                mClockView = views.apply(this, root);

                root.addView(mClockView);

                // The widget must not be clickable, however it may need focus.
                mClockView.setClickable(false);
                mClockView.setFocusable(true);

                // Set up root to be clickable.
                root.setClickable(true);
                root.setOnClickListener(new ClockRootClickListener(this));

            } catch (Exception e) {
                Log.d(TAG, "Inflate clock failed", e);
            }
        }
    }

    private void reapplyClock() {
        if (mClockView != null) {
            try {
                final ClockAppContext clock = ClockApp.getCore(this);
                RemoteViews views = clock.createRemoteViews(null, mWidgetId, false);
                // Updates the existing preview view in place instead of inflating a new one.
                views.reapply(this, mClockView);
            } catch (Exception e) {
                Log.w(TAG, "Inflate clock failed", e);
            }
        }
    }

    private void completeInstall() {
        // Removes the pending message first, so it cannot be handled once the install has begun.
        if (mRefreshHandler != null) {
            mRefreshHandler.removeMessages(42);
            mRefreshHandler = null;
        }

        // The test id stops here with a toast, and the result is left canceled.
        if (mWidgetId == -42) {
            Toast.makeText(this, "Test Install", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Rebuild the remote views and install them in the widget.
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        RemoteViews views = ClockApp.getCore(this).createRemoteViews(awm, mWidgetId, true);

        awm.updateAppWidget(mWidgetId, views);

        // Switching to OK before finish stops onStop from deleting the widget id that was just
        // installed.
        setResultCode(RESULT_OK);

        ClockApp.getCore(this).getAnalytics().logEvent(
                AnalyticsEvents.Event.Widget_Actions_Created,
                mProviderInfo == null ? "unknown" :
                    ComponentNames.shortName(mProviderInfo.provider.getClassName()));

        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        ClockApp.getCore(this).getAnalytics().flush();

        if (mRefreshHandler != null) {
            mRefreshHandler.removeMessages(42);
            mRefreshHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new handler is made on each resume, with message 42 due after 900 ms. onPause and
        // completeInstall remove that message, so it is handled only if the screen stays resumed
        // that long.
        mRefreshHandler = new Handler(new InstallTimeoutCallback(this, null));
        mRefreshHandler.sendEmptyMessageDelayed(42, 900L);
    }

    @Override
    protected void onStart() {
        if (mExceptionHandler == null) {
            mExceptionHandler = new DisplayUtils(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // This runs when the activity finishes with the result still canceled, not on a stop on
        // the way to another screen.
        if (mResultCode == RESULT_CANCELED && isFinishing()) {

            try {

            // Make sure we delete any old widget id allocated for this activity.
            Log.d(TAG, "Deleting temp widget id " + mWidgetId);
            // Any exception from the delete is swallowed, so onStop carries on and releases the
            // helper.
            AppWidgetHost host = new AppWidgetHost(this, 1);
            host.deleteAppWidgetId(mWidgetId);

            } catch (Exception e) {
                // ignore
            }
        }

        // Paired with onStart, which rebuilds the helper when it is null.
        if (mExceptionHandler != null) {
            mExceptionHandler.release();
            mExceptionHandler = null;
        }
    }
}
