package com.dalrirel.a24clock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.daldavo.a24clock.ui.FullscreenUI;

/**
 * Forwards to the {@link FullscreenUI} and finishes right away.
 */
public class ClockGlobalOptionsUI extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity sets no layout and only exists to open FullscreenUI.
        startActivity(new Intent(this, FullscreenUI.class));
        // Finishing at once keeps this activity off the back stack.
        finish();
    }
}
