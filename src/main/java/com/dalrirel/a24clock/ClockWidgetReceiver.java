/*
 * Exposes ClockWidgetReceiver2 under this package without adding any behavior.
 */
package com.dalrirel.a24clock;

import com.daldavo.a24clock.pub.app.ClockWidgetReceiver2;

public class ClockWidgetReceiver extends ClockWidgetReceiver2 {
}
