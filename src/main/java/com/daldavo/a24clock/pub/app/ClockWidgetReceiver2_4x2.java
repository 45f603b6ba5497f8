/*
 * Fixed-size widget provider that inherits every callback of ClockWidgetReceiver2 as is.
 */
package com.daldavo.a24clock.pub.app;

public class ClockWidgetReceiver2_4x2 extends ClockWidgetReceiver2 {
}
