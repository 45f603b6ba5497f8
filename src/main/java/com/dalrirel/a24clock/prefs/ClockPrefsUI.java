/*
 * Makes FullscreenUI available under this class name, adding no behavior.
 */
package com.dalrirel.a24clock.prefs;

import com.daldavo.a24clock.ui.FullscreenUI;

public class ClockPrefsUI extends FullscreenUI {
}
