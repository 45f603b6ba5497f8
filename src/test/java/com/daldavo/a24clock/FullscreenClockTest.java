package com.daldavo.a24clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.dalrirel.a24clock.ClockGlobalOptionsUI;
import com.dalrirel.a24clock.R;
import com.daldavo.a24clock.ui.FullscreenUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenClockTest {

    @Test
    public void startForwardsToTheClockThatShowsTheDigits() {
        ClockGlobalOptionsUI start = Robolectric.buildActivity(ClockGlobalOptionsUI.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(FullscreenUI.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        ActivityController<FullscreenUI> c = Robolectric.buildActivity(FullscreenUI.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        FullscreenUI ui = c.get();
        assertNotNull(((BitmapDrawable) ui.mDigitsView.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, ui.findViewById(R.id.am_pm_bmp).getVisibility());
    }
}
