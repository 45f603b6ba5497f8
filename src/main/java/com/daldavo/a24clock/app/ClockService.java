/*
 * Runs the widget clock as a service that clients cannot bind to. The static start method launches
 * it through OneShotService.startServiceSafely. Each start hands this service to
 * WidgetClockThread.startClock, and onDestroy stops the clock before the platform teardown.
 */
package com.daldavo.a24clock.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import dorvanix.WidgetClockThread;

public class ClockService extends Service {

    public static final String TAG = ClockService.class.getSimpleName();

    /** Starts the service, in the foreground from O on. */
    public static void start(Context context) {
        OneShotService.startServiceSafely(context, new Intent(context, ClockService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returning null refuses binding, so the service is driven only by start requests.
        return null;
    }

    @Override
    public void onDestroy() {
        WidgetClockThread.stopClock(null);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Every start call reaches WidgetClockThread.startClock, including repeated starts.
        WidgetClockThread.startClock(this);
    }
}
