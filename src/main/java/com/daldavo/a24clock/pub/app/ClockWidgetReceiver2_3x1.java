/*
 * Fixed-size widget provider that reuses ClockWidgetReceiver2 behaviour without changes.
 */
package com.daldavo.a24clock.pub.app;

public class ClockWidgetReceiver2_3x1 extends ClockWidgetReceiver2 {
}
