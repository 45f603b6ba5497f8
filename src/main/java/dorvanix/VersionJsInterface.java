/*
 * Gives the about page's JavaScript the app's version name, read from the package manager.
 */
package dorvanix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

/**
 * The JSVersion bridge of the about page: the app's version.
 */
public class VersionJsInterface {

    public final Activity activity;

    public VersionJsInterface(Activity activity, String assetPath) {
        this.activity = activity;
    }

    /**
     * Without this annotation, page JavaScript cannot see the method on newer Android versions.
     */
    @JavascriptInterface
    public String getVersion() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The page gets an empty string if the package lookup fails.
            return "";
        }
    }
}
