/*
 * Hosts the settings screen as four tabs (global, fullscreen, about and uptime), each backed by
 * its own activity. onCreate picks a TabStrategy by API level: ActionBarTabs on Honeycomb and
 * later, SimpleTabs below. The strategy's layout is set before setup() runs, so setup finds that
 * layout's TabHost. The first tab comes from the default_tab extra or the stored preference, and
 * every tab change is written back through GlobalSettings. The activity reports RESULT_OK with its
 * own start intent, and a startup sound may be queued for the first draw.
 */
package com.daldavo.a24clock.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.prefs.TabPrefsFullscreenUI;
import com.daldavo.a24clock.prefs.TabPrefsGlobalUI;
import com.daldavo.a24clock.pub.app.ClockApp;

import dorvanix.AnalyticsEvents;
import dorvanix.AppLogTags;
import dorvanix.ClockAppContext;
import dorvanix.DisplayUtils;
import dorvanix.GlobalSettings;

/**
 * Configuration UI, in a tabbed activity.
 */
public class PrefsTabUI extends TabActivity {

    public static final String TAG = "@@" + PrefsTabUI.class.getSimpleName();

    /**
     * Chosen once in onCreate and never replaced, so the layout and the tab setup always come from
     * the same strategy.
     */
    public TabStrategy mTabStrategy;
    public GlobalSettings mPrefs;
    /**
     * Created in onCreate, released and nulled in onStop, and created again in onStart when it is
     * null.
     */
    public DisplayUtils mExceptionHandler;
    public ClockAppContext mCore;

    /**
     * Returns the preferences wrapper.
     */
    public final GlobalSettings getPrefs() {
        return mPrefs;
    }

    public final void setResultOk() {
        // The start intent is returned as the result data; FullscreenUI reapplies its window flags
        // and pref button only when that data is non-null.
        setResult(RESULT_OK, getIntent());
    }

    public final void playStartupSound() {
        final View listView = findViewById(android.R.id.list);
        if (listView != null) {
            ViewTreeObserver vto = listView.getViewTreeObserver();

            // The sound waits for the list view's first pre-draw, so it plays as the screen is
            // about to appear; if no list view exists, nothing is queued.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mCore.playSound(R.raw.startup_low, 1);

                    // we only need to play it once.
                    listView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExceptionHandler = new DisplayUtils(this);

        if (AppLogTags.isAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // The ActionBarTabs strategy is only compatible on API 11+ (Honeycomb)
            mTabStrategy = new ActionBarTabs(this);
        } else  {
            // The SimpleTabs strategy is compatible with older API levels
            mTabStrategy = new SimpleTabs(this);
        }

        // Set the layout for the current strategy
        setContentView(mTabStrategy.getLayoutResId());
        // This requires the application object to be ClockApp, because getCore returns null
        // otherwise and the next line dereferences the result.
        mCore = ClockApp.getCore(this);
        mPrefs = mCore.getGlobalSettings();

        // if start intent has "default_tab" extra, use that.
        // otherwise use the default tab from the global preferences.
        Intent intent = getIntent();
        String tab = intent.getStringExtra("default_tab");
        if (tab == null) {
            // The stored tab is whatever the tab-change listener last saved, so the screen reopens
            // on the last tab viewed.
            tab = mPrefs.defaultTab();
        }

        // setup adds the tabs, selects the requested one and saves it back as the default right
        // away.
        mTabStrategy.setup(tab);

        // The result is set before any user action, so even an immediate back press returns
        // RESULT_OK with data.
        setResultOk();

        // Analytics
        mCore.getAnalytics().sendScreen(
                AnalyticsEvents.Screen.Prefs_Tab_UI);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.menu_share: {
                Intent share = new Intent(this, ShareUI.class);
                startActivity(share);
                return true;
            }

            case R.string.menu_report_feedback: {
                return true;
            }
        }

        // Items not handled here return false, so platform handling continues.
        return false;
    }

    @Override
    public void onStart() {
        // onStop closes and nulls mExceptionHandler, so a restart after a stop needs a new one.
        if (mExceptionHandler == null) {
            mExceptionHandler = new DisplayUtils(this);
        }

        super.onStart();

        // Play sound only of no configuration change
        if (getLastNonConfigurationInstance() == null) {
            // Both flags are read again on every start, so a stop and start without a
            // configuration change queues the sound again while the played flag stays false.
            if (mPrefs.isStartupEnabled() && !mPrefs.isStartupPlayed()) {
                playStartupSound();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mExceptionHandler != null) {
            mExceptionHandler.release();
            mExceptionHandler = null;
        }
    }

    /**
     * Lets onCreate choose how tabs are presented by API level. Callers must set the layout from
     * getLayoutResId before calling setup, since setup looks up views in that layout.
     */
    public interface TabStrategy {
        /**
         * Sets up the implementation that handles the tabs.
         *
         * @param tab The default tab to display. Can be null.
         */
        void setup(String tab);

        /**
         * Returns the layout resource id to use with this strategy.
         * This is generally called *before* setup().
         */
        int getLayoutResId();
    }

    /**
     * Tabs for older API levels: each indicator has a text label and the same blank drawable as
     * its icon.
     */
    public static class SimpleTabs implements TabStrategy {
        public final PrefsTabUI mActivity;

        public SimpleTabs(PrefsTabUI prefsTabUI) {
            mActivity = prefsTabUI;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.prefs_tab_ui_api03;
        }

        /**
         * Initializes the tab-host, adds tabs and set the current selection tab.
         *
         * @param tab The default tab to display.
         */
        @Override
        public void setup(String tab) {
            Resources res = mActivity.getResources();
            final TabHost tabHost = mActivity.getTabHost();

            Intent intent;

            // The tags global, fullscreen, about and uptime are the values stored as the default
            // tab and the ones expected in the default_tab extra.
            intent = new Intent().setClass(mActivity, TabPrefsGlobalUI.class);
            tabHost.addTab(
                    tabHost.newTabSpec("global")
                            .setIndicator(
                                    mActivity.getString(R.string.prefs_tab_name__global_settings),
                                    res.getDrawable(R.drawable.empty_16x24))
                            .setContent(intent));

            intent = new Intent().setClass(mActivity, TabPrefsFullscreenUI.class);
            tabHost.addTab(
                    tabHost.newTabSpec("fullscreen")
                            .setIndicator(
                                    mActivity.getString(R.string.prefs_tab_name__fullscreen_settings),
                                    res.getDrawable(R.drawable.empty_16x24))
                            .setContent(intent));

            intent = new Intent().setClass(mActivity, TabIntroUI.class);
            tabHost.addTab(
                    tabHost.newTabSpec("about")
                            .setIndicator(mActivity.getString(R.string.prefs_tab_name__help_about),
                                    res.getDrawable(R.drawable.empty_16x24))
                            .setContent(intent));

            intent = new Intent().setClass(mActivity, TabUptimeUI.class);
            tabHost.addTab(
                    tabHost.newTabSpec("uptime")
                            .setIndicator(
                                    mActivity.getString(R.string.prefs_tab_name__uptime),
                                    res.getDrawable(R.drawable.empty_16x24))
                            .setContent(intent));

            // A null tab falls back to global. For example, a fresh start with no extra and a null
            // stored value opens the global settings tab.
            tabHost.setCurrentTabByTag(tab == null ? "global" : tab);

            TabHost.OnTabChangeListener changeListener = new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    mActivity.getPrefs().setDefaultTab(tabHost.getCurrentTabTag());
                }
            };
            tabHost.setOnTabChangedListener(changeListener);
            // Setting a listener does not report the current selection, so calling it once by hand
            // stores the initial tab as the default.
            changeListener.onTabChanged(tabHost.getCurrentTabTag());
        }
    }

    /**
     * Tabs for Honeycomb and later: the action bar title is replaced by a custom view, and the
     * indicators are text-only views stretched to share the width.
     */
    @TargetApi(11)
    public static class ActionBarTabs implements TabStrategy {
        public final PrefsTabUI mActivity;

        public ActionBarTabs(PrefsTabUI prefsTabUI) {
            mActivity = prefsTabUI;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.prefs_tab_ui_api11;
        }

        /**
         * Initializes the tab-host, adds tabs and set the current selection tab.
         *
         * @param tab The default tab to display.
         */
        @Override
        public void setup(String tab) {
            Resources res = mActivity.getResources();

            final ActionBar actionBar = mActivity.getActionBar();
            actionBar.setBackgroundDrawable(
                    res.getDrawable(R.drawable.prefs_actionbar_gradient));
            // The mask limits this change to the title flag, so the default title is hidden and
            // other display options are kept.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setCustomView(
                    mActivity.getLayoutInflater().inflate(
                            R.layout.prefs_actionbar_title,
                            null /*root*/),
                    new ActionBar.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // This turns on the custom view set just above, again touching only that one flag.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

            final TabHost tabHost = mActivity.getTabHost();
            final TabWidget tabWidget = mActivity.getTabWidget();
            Intent intent;

            intent = new Intent().setClass(mActivity, TabPrefsGlobalUI.class);
            tabHost.addTab(withIndicator(
                    tabHost.newTabSpec("global")
                            .setContent(intent),
                    R.string.prefs_tab_name__global_settings));

            intent = new Intent().setClass(mActivity, TabPrefsFullscreenUI.class);
            tabHost.addTab(withIndicator(
                    tabHost.newTabSpec("fullscreen")
                            .setContent(intent),
                    R.string.prefs_tab_name__fullscreen_settings));

            intent = new Intent().setClass(mActivity, TabIntroUI.class);
            tabHost.addTab(withIndicator(
                    tabHost.newTabSpec("about")
                            .setContent(intent),
                    R.string.prefs_tab_name__help_about));

            intent = new Intent().setClass(mActivity, TabUptimeUI.class);
            tabHost.addTab(withIndicator(
                    tabHost.newTabSpec("uptime")
                            .setContent(intent),
                    R.string.prefs_tab_name__uptime));

            // Make every tab fill the width, and share it equally when the
            // tab widget is horizontal.
            boolean horizontal = tabWidget.getOrientation() == LinearLayout.HORIZONTAL;
            // The loop works on tabs that already exist, so it must come after the addTab calls.
            // With four tabs on a horizontal widget, each tab gets weight 1 and therefore a
            // quarter of the width.
            for(int i = tabWidget.getTabCount() - 1; i >= 0; i--) {
                View tabView = tabWidget.getChildTabViewAt(i);
                ViewGroup.LayoutParams layoutParams = tabView.getLayoutParams();
                // Tab views with other layout params are left unchanged.
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linearLayoutParams =
                            (LinearLayout.LayoutParams) layoutParams;

                    linearLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (horizontal) {
                        linearLayoutParams.weight = 1;
                    }
                }
            }

            tabHost.setCurrentTabByTag(tab == null ? "global" : tab);

            TabHost.OnTabChangeListener changeListener = new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    mActivity.getPrefs().setDefaultTab(tabHost.getCurrentTabTag());
                    View tabView = tabHost.getCurrentTabView();
                    // Only tab views that are CheckBox instances are touched: the current tab's
                    // view is checked and the others are unchecked, so the selection shows in the
                    // tab strip.
                    for(int i = tabWidget.getTabCount() - 1; i >= 0; i--) {
                        View tabv = tabWidget.getChildTabViewAt(i);
                        if (tabv instanceof CheckBox) {
                            ((CheckBox) tabv).setChecked(tabView == tabv);
                        }
                    }
                }
            };
            tabHost.setOnTabChangedListener(changeListener);
            // As in SimpleTabs, the listener is called once by hand, so the initial tab is saved
            // and its check state is set before any user change.
            changeListener.onTabChanged(tabHost.getCurrentTabTag());
        }

        // Adds an indicator to a tab spec, using a string id
        public final TabHost.TabSpec withIndicator(final TabHost.TabSpec tabSpec, int stringId) {
            // Unlike SimpleTabs, no icon drawable is attached, only the label string.
            return tabSpec.setIndicator(mActivity.getString(stringId));
        }
    }
}
