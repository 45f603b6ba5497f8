/*
 * Routes app widget broadcasts. Three custom clock actions are forwarded with their extras to
 * OneShotService and never reach the standard widget dispatch. Update broadcasts wake
 * WidgetClockThread only when this provider class still has widget ids. Deletion resets widget
 * state and logs an analytics event, and disabling stops the clock only when WidgetClockThread
 * counts no widgets. The fixed-size subclasses reuse all of this unchanged.
 */
package com.daldavo.a24clock.pub.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.daldavo.a24clock.app.OneShotService;

import dorvanix.AnalyticsEvents;
import dorvanix.WidgetClockThread;

public class ClockWidgetReceiver2 extends AppWidgetProvider {

    public static final String logTag = "@@"+ClockWidgetReceiver2.class.getSimpleName();
    public static final Uri widgetUri = Uri.parse("content://a24clock.example/wid");

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        WidgetClockThread.resetWidgets();

        // Analytics
        ClockApp.getCore(context).getAnalytics().logEvent(
                AnalyticsEvents.Event.Widget_Actions_Deleted);
    }

    @Override
    public void onDisabled(Context context) {
        // onDisabled is called when the last widget of this provider is removed, but the clock is
        // stopped only if WidgetClockThread also reports a count of zero.
        if (WidgetClockThread.countAllWidgets() == 0) {
            WidgetClockThread.stopClock(null);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The foreground task name is looked up only for the user-clock action, before dispatch,
        // so the service can receive it as an extra.
        boolean isUserClock = "com.daldavo.intent.action.ACTION_USER_CLOCK".equals(action);
        String topTaskName = isUserClock ?
                ClockApp.getCore(context).topTaskName() :
                null;

        if (isUserClock ||
                "com.daldavo.intent.action.ACTION_HOUR_CHIME".equals(action) ||
                "com.daldavo.intent.action.ACTION_JOURNALIERE".equals(action)) {

            Intent serviceIntent = new Intent(context, OneShotService.class);
            serviceIntent.setAction(action);
            // putExtras copies every extra of the incoming broadcast, including any widget id, so
            // the service gets the same data the receiver got.
            serviceIntent.putExtras(intent);
            if (topTaskName != null) {
                serviceIntent.putExtra("com.daldavo.extra.TOP_TASK_NAME", topTaskName);
            }
            OneShotService.startServiceSafely(context, serviceIntent);
            // Returning here skips super.onReceive, so these three actions never trigger onUpdate,
            // onDeleted or the other standard callbacks.
            return;
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // Get all ids
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, getClass());
        // getClass() resolves to the runtime subclass, so each size variant queries only its own
        // widget ids rather than the ids passed in.
        int[] allWidgetIds = widgetManager.getAppWidgetIds(thisWidget);

        // A null or empty id list means nothing of this size is placed, so the clock thread is not
        // woken.
        if (allWidgetIds != null && allWidgetIds.length != 0) {
            WidgetClockThread.onWidgetEvent(context);
        }
    }
}
