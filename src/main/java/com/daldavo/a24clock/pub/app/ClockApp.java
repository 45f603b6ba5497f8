package com.daldavo.a24clock.pub.app;

import android.app.Application;
import android.content.Context;

import dorvanix.ClockAppContext;

/**
 * Application for the public app.
 * <p/>
 * This is a simple wrapper around {@link ClockAppContext} that simply
 * fills out the basic app create/start/stop lifecycle.
 */
public class ClockApp extends Application {

    public ClockAppContext mCore;

    /**
     * Static shortcut to get the internal core app context.
     *
     * @param sourceContext A non-null regular context
     * @return The core initialized app context
     */
    public static ClockAppContext getCore(Context sourceContext) {
        // Resolving to the application context first means any activity, service or receiver
        // context reaches the same ClockApp instance.
        sourceContext = sourceContext.getApplicationContext();
        if (sourceContext instanceof ClockApp) {
            return ((ClockApp) sourceContext).mCore;
        }

        // Returns null whenever the application object is not a ClockApp.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mCore = new ClockAppContext(getApplicationContext());
        mCore.start();
    }

    @Override
    public void onLowMemory() {
        mCore.trimMemory();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        mCore.stop();
        super.onTerminate();
    }
}
