/*
 * Mirrors a web view's load progress, from 0 to 100, into a progress bar and hides the bar once
 * loading is complete.
 */
package dorvanix;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the loading progress of a web view in a progress bar, hidden once loaded.
 */
public class ProgressChromeClient extends WebChromeClient {

    public final Activity activity;
    public final ProgressBar progress;

    public ProgressChromeClient(Activity activity, ProgressBar progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progress.setProgress(newProgress);
        // GONE at 100 also frees the bar's space; any lower value, such as when a new page starts
        // loading, shows the bar again.
        progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
