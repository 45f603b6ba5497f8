/*
 * Handles taps on the widget preview in the widget settings screen. Each tap starts OneShotService
 * with the same clock-tap action that ClockAppContext puts on a placed widget's click, the
 * screen's widget id, and an extra that marks the request as a sound-only preview.
 */
package dorvanix;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.daldavo.a24clock.app.OneShotService;
import com.daldavo.a24clock.prefs.WidgetPrefsUI;

/**
 * A tap on the widget preview plays the widget's touch sound, and nothing else.
 */
public class ClockRootClickListener implements View.OnClickListener {

    public final WidgetPrefsUI ui;

    public ClockRootClickListener(WidgetPrefsUI ui) {
        this.ui = ui;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(ui, OneShotService.class);
        intent.setAction("com.daldavo.intent.action.ACTION_USER_CLOCK");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetPrefsUI.getWidgetId(ui));
        intent.putExtra("com.daldavo.extra.PREVIEW_SOUND_ONLY", true);
        OneShotService.startServiceSafely(ui, intent);
    }
}
