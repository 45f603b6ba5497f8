/*
 * Sends a click on the widget settings' Install button to WidgetPrefsUI.installWidget for that
 * screen; the clicked view is not read.
 */
package dorvanix;

import android.view.View;

import com.daldavo.a24clock.prefs.WidgetPrefsUI;

/**
 * The Install button of the widget settings.
 */
public class InstallClickListener implements View.OnClickListener {

    public final WidgetPrefsUI ui;

    public InstallClickListener(WidgetPrefsUI ui) {
        this.ui = ui;
    }

    @Override
    public void onClick(View v) {
        WidgetPrefsUI.installWidget(ui);
    }
}
