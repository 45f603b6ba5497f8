/*
 * Decides for each link whether the web view loads it: local file pages stay inside, and every
 * other link is passed to another app through an ACTION_VIEW intent.
 */
package dorvanix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the app's own pages in the web view and opens other links in their app.
 */
public class IntroWebViewClient extends WebViewClient {

    public final Activity activity;
    public final WebView web;

    public IntroWebViewClient(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:")) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app for this link
        }
        // Returning true stops the web view from loading the link, even when no app could open it
        // and the tap does nothing.
        return true;
    }
}
