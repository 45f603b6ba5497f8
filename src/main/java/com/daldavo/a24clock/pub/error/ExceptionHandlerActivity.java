/*
 * Base activity that keeps an ActivityLifecycleHelper attached from creation until stop.
 * Subclasses inherit this behaviour by extending the class.
 */
package com.daldavo.a24clock.pub.error;

import android.app.Activity;
import android.os.Bundle;

import dorvanix.ActivityLifecycleHelper;

public abstract class ExceptionHandlerActivity extends Activity {
    private ActivityLifecycleHelper crashReporter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        crashReporter = new ActivityLifecycleHelper(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // After onStop has cleared the helper, a restart runs onStart without onCreate, so the
        // helper is rebuilt here.
        if (crashReporter == null) {
            crashReporter = new ActivityLifecycleHelper(this);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (crashReporter != null) {
            crashReporter.detach();
            crashReporter = null;
        }
    }

}
