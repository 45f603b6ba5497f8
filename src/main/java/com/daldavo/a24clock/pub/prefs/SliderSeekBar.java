package com.daldavo.a24clock.pub.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar that ignores all touch events.
 */
public class SliderSeekBar extends SeekBar {

    public SliderSeekBar(Context context) {
        super(context);
    }

    public SliderSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false leaves every touch unhandled, so the bar cannot be dragged. Key events still
     * reach the stock SeekBar handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events are not handled here.
        return false;
    }

}
