/*
 * Handler callback that drives the refresh loop of the widget preview. Each message 42 reapplies
 * the clock, runs the optional hook and posts the next 42 one second later.
 */
package dorvanix;

import android.os.Handler;
import android.os.Message;

import com.daldavo.a24clock.prefs.WidgetPrefsUI;

/**
 * Refreshes the widget preview each second while the settings show (message 42).
 */
public class InstallTimeoutCallback implements Handler.Callback {

    public final WidgetPrefsUI ui;
    /** Run after each refresh, when given. */
    public final Runnable onRefresh;

    public InstallTimeoutCallback(WidgetPrefsUI ui, Runnable onRefresh) {
        this.ui = ui;
        this.onRefresh = onRefresh;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 42) {
            // Returning false passes other messages on to the Handler's own handleMessage.
            return false;
        }
        WidgetPrefsUI.reapplyClock(ui);
        if (onRefresh != null) {
            onRefresh.run();
        }
        Handler handler = WidgetPrefsUI.getRefreshHandler(ui);
        // The loop ends when the screen has no refresh handler, because then no next message is
        // posted.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(42, 1000L);
        }
        return true;
    }
}
