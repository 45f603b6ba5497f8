package com.daldavo.a24clock.pub.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import dorvanix.WidgetBroadcaster;

public class ClockService extends Service {

    public static final String TAG = ClockService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the broadcaster before the service is torn down.
        WidgetBroadcaster.stop();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Every start call reaches WidgetBroadcaster.start, including repeated starts.
        WidgetBroadcaster.start(this);
    }
}
