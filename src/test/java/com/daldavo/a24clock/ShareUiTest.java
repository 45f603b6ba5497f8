/*
 * Opens the share screen with each text type and checks the message it builds and the target it
 * sends to. The helper app installs fake activities into Robolectric's package manager with
 * ACTION_SEND or ACTION_SEND_MULTIPLE filters. ShareUI queries these when it is created and lists
 * one row per package. On a tap it starts the chosen Intent and finishes. Uptime counters are
 * seeded in the PrefsStore before the screen opens, because the text is built at creation.
 */
package com.daldavo.a24clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.ui.ShareUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileInputStream;
import java.util.ArrayList;

import dorvanix.AppLogTags;
import dorvanix.PrefsStore;

/** The share screen as the uptime tab opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareUiTest {

    /** Installs an app taking ACTION_SEND of the types ("+type": ACTION_SEND_MULTIPLE). */
    static void app(String pkg, String label, String... types) throws Exception {
        // The package manager shadow lets the test register activities and filters without
        // installing anything.
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Send");
        // The label is what the share list shows for this package.
        spm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        for (String type : types) {
            IntentFilter f = new IntentFilter(type.startsWith("+") ? Intent.ACTION_SEND_MULTIPLE
                    : Intent.ACTION_SEND, type.replace("+", ""));
            // Implicit activity Intents only match filters that declare CATEGORY_DEFAULT, so
            // without it the app would never be listed.
            f.addCategory(Intent.CATEGORY_DEFAULT);
            spm.addIntentFilterForActivity(cn, f);
        }
    }

    static ShareUI open(int textType) {
        // The textType extra picks the text: 0 for device uptime, 1 for the app's own uptime, 2
        // for widget and fullscreen time.
        Intent intent = new Intent().putExtra("sharedUi.textType", textType);
        return Robolectric.buildActivity(ShareUI.class, intent).setup().get();
    }

    @Test
    public void sharesTheUptimeOfEachTypeAndSendsTextAndImageOnATap() throws Exception {
        PrefsStore store = ClockApp.getCore(RuntimeEnvironment.getApplication()).getPrefsStore();
        store.putLong("accum_weighted_uptime_s", 90000);
        store.putLong("accum_fullscreen_s", 61);
        store.putLong("accum_widget_s", 3600);
        app("com.example.mail", "Gmail", "text/plain", "image/*", "+*/*");

        // Device uptime comes from the test clock, which reads 0 s here.
        assertEquals("My device has been up for 0h 0m 0s.\r\nShared with 24 Clock",
                open(0).mTextIntent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("24 Clock widgets: 1h 0m 0s, fullscreen: 0h 1m 1s.\r\nShared with 24 Clock",
                open(2).mTextIntent.getStringExtra(Intent.EXTRA_TEXT));
        ShareUI ui = open(1);
        shadowOf(ui.getListView()).performItemClick(0);
        Intent sent = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.example.mail/.Send", sent.getComponent().flattenToShortString());
        assertEquals("24 Clock has been up for 1 day 1h 1m 1s.\r\nShared with 24 Clock",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream URI is a file path the test opens directly. The image is a JPEG 480
        // pixels wide.
        Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(uris.get(0).getPath()));
        assertEquals(480, jpeg.getWidth());
        assertTrue(ui.isFinishing());
    }

    @Test
    public void groupsTargetsByPackageMergesFlagsAndPicksTheIntentOfATap() throws Exception {
        app("com.example.notes", "Notes", "text/plain");
        app("com.example.photos", "Photos", "image/jpeg");
        app("com.example.mail", "Gmail", "text/plain", "image/*", "+*/*");
        app("com.example.tw", "Twitter", "text/plain", "image/*");
        app("com.example.fb", "Facebook", "text/plain");
        app("com.example.gp", "Google+", "text/plain");
        app("com.example.chat", "Chat", "text/plain");
        app("com.example.chat2", "Chat", "text/plain");
        // Mode 1 shows the debug column, which gives each package's send kinds as letters: t for
        // text, i for image, m for multiple. The mode is static, so finally puts back 0 for other
        // tests.
        AppLogTags.mode = 1;
        try {
            ShareUI ui = open(1);
            ListView list = ui.getListView();
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are built straight from the adapter so that rows off screen are read too.
                View row = list.getAdapter().getView(i, null, list);
                rows.append(((TextView) row.findViewById(R.id.textAppName)).getText()).append(':')
                        .append(((TextView) row.findViewById(R.id.textTypeDebug)).getText()).append(' ');
            }
            // In the row order asserted below, row 2 is com.example.tw and row 7 is
            // com.example.photos.
            for (int tapped : new int[] {2, 7}) {
                shadowOf(list).performItemClick(tapped);
                Intent sent = shadowOf(ui).getNextStartedActivity();
                rows.append(sent.getComponent().getPackageName()).append(' ').append(sent.getType()).append(' ');
            }
            // Some labels are placed first in a fixed order and the rest follow. The two "Chat"
            // rows stay apart because they are different packages. A target that takes text is
            // sent text/plain, and an image-only target is sent image/jpeg.
            assertEquals("Google+:t Gmail:tim Twitter:ti Facebook:t Chat:t Chat:t Notes:t Photos:i "
                    + "com.example.tw text/plain com.example.photos image/jpeg ", rows.toString());
        } finally {
            AppLogTags.mode = 0;
        }
    }
}
