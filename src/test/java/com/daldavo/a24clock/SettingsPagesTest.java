/*
 * Drives the About and Uptime settings pages under Robolectric and checks what they show and what
 * they start. The About test loads the intro asset into the page's WebView. It reads the version
 * bridge registered under "JSVersion" and feeds progress and link events to the shadow's clients.
 * The uptime tests seed counters in the app's PrefsStore before building the activity, because the
 * page reads them when it draws. They then advance the main looper to see the once-a-second
 * refresh.
 */
package com.daldavo.a24clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.ui.ShareUI;
import com.daldavo.a24clock.ui.TabIntroUI;
import com.daldavo.a24clock.ui.TabUptimeUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import dorvanix.PrefsStore;
import dorvanix.VersionJsInterface;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    @Test
    public void aboutTabShowsTheIntroPageWithTheVersionBridge() {
        TabIntroUI ui = Robolectric.buildActivity(TabIntroUI.class).setup().get();
        WebView web = ui.findViewById(R.id.web);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/intro.html", shadow.getLastLoadedUrl());
        assertEquals("1.0", ((VersionJsInterface) shadow.getJavascriptInterface("JSVersion")).getVersion());

        View progress = ui.findViewById(R.id.progress);
        // At 40 percent the spinner stays visible, and only the final 100 hides it, so these two
        // calls must run in this order.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Asset pages load inside the WebView (false). Any other URL is handed off (true) and
        // starts an ACTION_VIEW activity, which the next lines check.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/x.html"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(ui).getNextStartedActivity().getAction());
    }

    @Test
    public void uptimeTabShowsTheCountersEachSecond() {
        PrefsStore store = ClockApp.getCore(RuntimeEnvironment.getApplication()).getPrefsStore();
        store.putLong("accum_weighted_uptime_s", 90000);
        store.putLong("accum_fullscreen_s", 61);
        store.putLong("accum_widget_s", 2 * 86400 + 5);
        TabUptimeUI ui = Robolectric.buildActivity(TabUptimeUI.class).setup().get();
        // Runs the posted first refresh so the TextViews hold text before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("24 Clock uptimes", text(ui, R.id.topText));
        // The asserted text matches 90000 + 61 = 90061 s, which is one day, 1 h, 1 m and 1 s: the
        // weighted counter and the fullscreen counter added together.
        assertEquals("1 day 1h 1m 1s", text(ui, R.id.text24Uptime));
        assertEquals("0h 1m 1s", text(ui, R.id.textFullscreenUptime));
        assertEquals("2 days 0h 0m 5s", text(ui, R.id.textWidgetUptime));
        // Only the shape is checked, since device uptime comes from the test clock. Below one day
        // no day part is shown, as the fullscreen line also shows.
        assertTrue(text(ui, R.id.textDeviceUptime).matches("\\d+h \\d+m \\d+s"));

        // Changing the store is enough on its own: the next one-second tick rereads it, so 3600 s
        // shows as 1h 0m 0s.
        store.putLong("accum_widget_s", 3600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1h 0m 0s", text(ui, R.id.textWidgetUptime));
    }

    @Test
    public void uptimeShareButtonsOpenTheShareScreenBeforeAndroidO() {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to N_MR1 selects the pre-O path, in which each share button starts
        // ShareUI directly. SDK_INT is a static field, so the finally block puts back the real
        // level for the rest of the run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            TabUptimeUI ui = Robolectric.buildActivity(TabUptimeUI.class).setup().get();
            int[] buttons = {R.id.btnShareIconDeviceUptime, R.id.btnShareIcon24Uptime,
                    R.id.btnShareIconRalfUptime};
            for (int type = 0; type < buttons.length; type++) {
                ui.findViewById(buttons[type]).performClick();
                Intent share = shadowOf(ui).getNextStartedActivity();
                assertEquals(ShareUI.class.getName(), share.getComponent().getClassName());
                // Each button's index in the array is the textType extra it must send, 0 to 2.
                assertEquals(type, share.getIntExtra("sharedUi.textType", -1));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Casts without a check, so id must name a TextView in the uptime layout.
     */
    private static String text(TabUptimeUI ui, int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }
}
