/*
 * A preference that, when clicked, starts the activity named by a class-name attribute and passes
 * a use_dialog_theme flag set to true. The name is read once, in the constructors. If no name is
 * set, a click does only the default preference handling.
 */
package com.daldavo.a24clock.pub.prefs;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import dorvanix.StyleableAttrs;

/**
 * A subclass of {@link Preference} that starts the activity whose class name
 * is given by its first styled attribute when clicked.
 */
public class StartActivityPreference extends Preference {

    public static final String TAG = StartActivityPreference.class.getSimpleName();

    private String activityClassName;

    public StartActivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public StartActivityPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.StartActivityPreference);
        if (array != null) {
            // Null when the attribute is absent, which makes onClick skip the launch.
            activityClassName = array.getString(0);
            array.recycle();
        }
    }

    @Override
    protected void onClick() {
        super.onClick();

        if (activityClassName != null) {
            Intent intent = new Intent();
            // The name is resolved against this context's package, so it must be the full class
            // name of a component in that package.
            intent.setComponent(new ComponentName(getContext(), activityClassName));
            intent.putExtra("use_dialog_theme", true);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Failed to start activity", e);
            }
        }
    }
}
