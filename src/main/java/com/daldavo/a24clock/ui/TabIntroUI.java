/*
 * Shows an introduction page from the app assets in a WebView, choosing a language-specific HTML
 * file when one exists. onCreate resolves the asset name and builds a VersionJsInterface with that
 * path. It enables JavaScript and exposes the interface to the page as "JSVersion", then loads the
 * asset. A progress chrome client and a custom web view client are attached after loading starts.
 * Pausing the screen pauses the app core's analytics.
 */
package com.daldavo.a24clock.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.pub.app.ClockApp;
import com.daldavo.a24clock.error.ExceptionHandlerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import dorvanix.IntroWebViewClient;
import dorvanix.ProgressChromeClient;
import dorvanix.VersionJsInterface;

/**
 * Introduction screen, uses a single WebView to display an HTML page from the
 * assets.
 */
public class TabIntroUI extends ExceptionHandlerActivity {

    public final static String logTag = TabIntroUI.class.getSimpleName();

    /**
     * Resolve the name of a localized version of the asset html if it exists.
     * Otherwise returns the default one.
     */
    private String resolveAssetPath(String assetName) {
        // This default file is returned whenever no localized file can be opened.
        String name = assetName + ".html";

        String lang = Locale.getDefault().getLanguage();
        // Only two-letter language codes are tried; for example "de" looks for "intro-de.html",
        // while a three-letter code goes straight to "intro.html".
        if (lang != null && lang.length() == 2) {
            String langcc = assetName + "-" + lang + ".html";
            InputStream stream = null;

            try {
                // The stream is opened only to test that the asset exists, and the finally block
                // closes it.
                stream = getResources().getAssets().open(langcc);
                if (stream != null) {
                    return langcc;
                }
            } catch (IOException e) {
                // A missing English variant is not logged; other missing languages are logged at
                // debug level.
                if (!"en".equals(lang)) {
                    Log.d(logTag, "Language not found: " + lang);
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }


        return name;
    }

    /**
     * Sets up the Chrome Client to get progress updates and display a spinner
     * while loading data.
     */
    private void initChromeClient(WebView webView) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        // Without a progress view in the layout, no chrome client is set and no spinner appears.
        if (progress != null) {
            webView.setWebChromeClient( new ProgressChromeClient(this, progress));
        }
    }

    /**
     * Load the specified asset.
     */
    private void loadAsset(WebView webView, String assetPath) {
        String url = "file:///android_asset/" + assetPath;
        webView.loadUrl(url);

        // Making the WebView focusable and requesting focus lets the page take key and touch input
        // straight away.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
    }

    /**
     * Configure the WebViewClient of the WebView.
     */
    private void initWebViewClient(WebView webView) {
        webView.setWebViewClient(new IntroWebViewClient(this, webView));
    }

    // ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_intro);
        String assetPath = resolveAssetPath("intro");

        // The interface is given the resolved path, so it sees which localized file was chosen.
        VersionJsInterface js = new VersionJsInterface(this, assetPath);
        WebView webView = (WebView) findViewById(R.id.web);
        if (webView == null) {
            Log.d(logTag, "Missing web view");
            finish();
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach this object as the global JSVersion; this relies on JavaScript being
        // enabled in the line above.
        webView.addJavascriptInterface(js, "JSVersion");

        loadAsset(webView, assetPath);

        initChromeClient(webView);

        initWebViewClient(webView);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The analytics are paused each time this screen leaves the foreground.
        ClockApp.getCore(this).getAnalytics().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
