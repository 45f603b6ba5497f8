/*
 * A check box preference that reads two styled attributes, an invert flag and a left-padding
 * offset, and uses its own layout resources. onBindView shifts the container's left padding by the
 * offset, measured from the padding seen at the first bind. shouldDisableDependents flips the base
 * answer when the flag is set.
 */
package com.daldavo.a24clock.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import com.dalrirel.a24clock.R;

import dorvanix.Styleables;

/**
 * A subclass of {@link CheckBoxPreference} that shifts the left padding of its
 * container view by an offset read from its styled attributes, and can invert
 * the state used to disable its dependents.
 */
public class TogglePreference extends CheckBoxPreference {

    public static final String TAG = TogglePreference.class.getSimpleName();

    private float paddingOffset;
    /**
     * -1 means the base has not been captured yet. The first bind stores the layout's own padding,
     * so later binds of a view that is already padded don't add the offset again.
     */
    private int basePaddingLeft = -1;
    private boolean invertDependents;

    /**
     * This constructor skips readAttributes, so the offset is zero, inversion is off, and the
     * default layouts are kept.
     */
    public TogglePreference(Context context) {
        super(context);
    }

    public TogglePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TogglePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.TogglePreference);
        if (array != null) {
            // Index 0 is the invert flag and index 1 the offset; when they are not set, they
            // default to off and zero.
            invertDependents = array.getBoolean(0, false);
            paddingOffset = array.getDimension(1, 0.0f);
            array.recycle();
        }

        setLayoutResource(R.layout.preference_toggle);
        setWidgetLayoutResource(R.layout.preference_toggle_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View v = view.findViewById(R.id.relative_container);
        if (v != null) {
            if (basePaddingLeft < 0) {
                basePaddingLeft = v.getPaddingLeft();
            }
            // For example, a base of 16 px with an offset of 8.5 gives 24 px, because the cast
            // truncates the sum.
            v.setPadding((int) (basePaddingLeft + paddingOffset),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    v.getPaddingBottom());
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    @Override
    public boolean shouldDisableDependents() {
        boolean shouldDisableDependents = super.shouldDisableDependents();
        return invertDependents ?
                !shouldDisableDependents :
                    shouldDisableDependents;
    }
}
