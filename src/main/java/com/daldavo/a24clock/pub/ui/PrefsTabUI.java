/*
 * Shows the app's preferences as tabs, using a tab controller chosen by SDK level that supplies
 * the content view and the selected tab. onCreate selects the tab named by the "default_tab" extra
 * or else the stored default, and at once sets RESULT_OK with the launching intent, so a caller
 * using startActivityForResult always gets non-null data. onStart recreates the lifecycle helper
 * that onStop releases and, when no instance was retained across a configuration change and the
 * clock prefs are enabled and not suspended, adds a pre-draw listener to the tab list. Static
 * accessors expose the app component and prefs.
 */
package com.daldavo.a24clock.pub.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.pub.error.FeedbackReporterUI;

import dorvanix.ClockAppContext;
import dorvanix.ActivityLifecycleHelper;
import dorvanix.ClockPrefs;
import dorvanix.AnalyticsScreen;
import dorvanix.SdkVersion;
import dorvanix.TabListPreDrawListener;
import dorvanix.TabController;
import dorvanix.LegacyTabController;
import dorvanix.HoneycombTabController;

/** Application configuration loaded as a tabbed activity. */
public class PrefsTabUI extends TabActivity {

    public static final String TAG = PrefsTabUI.class.getSimpleName();

    private ClockAppContext appComponent;
    private ClockPrefs prefs;
    /**
     * Created in onCreate and recreated in onStart after onStop releases it and sets it to null.
     */
    private ActivityLifecycleHelper tracker;
    private TabController tabController;

    // ---- Life cycle ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new ActivityLifecycleHelper(this);

        // API 11 and later get the Honeycomb controller, older platforms the legacy one; the
        // choice is fixed for this instance.
        tabController = SdkVersion.isAtLeast(11) ? new HoneycombTabController(this)
            : new LegacyTabController(this);
        // The controller must exist before setContentView because it supplies the content view.
        setContentView(tabController.getContentView());

        appComponent = ClockApp.getAppContext(this);
        prefs = appComponent.getClockPrefs();

        // Search for passed extra to force the selected tab.
        Intent i = getIntent();
        // An explicit "default_tab" extra takes priority over the stored default tab.
        String tab_name = i.getStringExtra("default_tab");
        if (tab_name == null) {
            tab_name = prefs.getDefaultTab();
        }

        tabController.selectTab(tab_name);

        // The result is set during creation, so it holds even if the user leaves with Back, and it
        // carries the launching intent's extras back.
        returnResult();

        appComponent.getAnalytics().trackScreen(AnalyticsScreen.Prefs_Tab_UI);
        Log.d(TAG, "Config: " + getResources().getConfiguration().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, R.string.menu_report_feedback, 0,
                R.string.menu_report_feedback)
                .setIcon(R.drawable.ic_menu_feedback);
        // The feedback item is passed to the controller so it can add its own menu entries
        // alongside it.
        tabController.setupMenu(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
        case R.string.menu_report_feedback:
            i = new Intent(this, FeedbackReporterUI.class);
            startActivity(i);
            break;

        // The share item opens ShareUI, which builds and sends the uptime share.
        case R.string.menu_share:
            i = new Intent(this, ShareUI.class);
            startActivity(i);
            break;

        default:
            return false;
        }

        return true;
    }

    @Override
    protected void onStart() {
        // Null after onStop, so a restart needs a new helper.
        if (tracker == null) {
            tracker = new ActivityLifecycleHelper(this);
        }
        super.onStart();

        // The tab-list wait happens only when no instance was retained across a configuration
        // change and the clock prefs are enabled and not suspended.
        if (getLastNonConfigurationInstance() == null &&
                prefs.isEnabled() && !prefs.isSuspended()) {
            waitForTabList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (tracker != null) {
            tracker.release();
            tracker = null;
        }
    }

    // -- helpers

    /** Return back the prefs result. */
    private void returnResult() {
        setResult(RESULT_OK, getIntent());
    }

    /** Adds a pre-draw listener to the list view, if there is one. */
    private void waitForTabList() {
        // If the layout has no android.R.id.list view, no listener is added.
        View v = findViewById(android.R.id.list);
        if (v != null) {
            ViewTreeObserver vto = v.getViewTreeObserver();
            vto.addOnPreDrawListener(new TabListPreDrawListener(this, v));
        }
    }

    // ---------------------

    private ClockPrefs getPrefs() {
        return prefs;
    }

    // ---------------------

    public static ClockAppContext getAppComponentOf(PrefsTabUI that) {
        return that.appComponent;
    }

    public static ClockPrefs getPrefsOf(PrefsTabUI that) {
        return that.getPrefs();
    }
}
