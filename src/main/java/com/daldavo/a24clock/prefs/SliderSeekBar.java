/*
 * A seek bar whose onTouchEvent always returns false, so touches neither move the thumb nor get
 * consumed; its progress changes only when code sets it.
 */
package com.daldavo.a24clock.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SliderSeekBar extends SeekBar {

    /**
     * Ignores all touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // do not process this event
        return false;
    }

    public SliderSeekBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public SliderSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
