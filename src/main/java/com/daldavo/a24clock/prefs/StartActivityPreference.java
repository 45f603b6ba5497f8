package com.daldavo.a24clock.prefs;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import dorvanix.Styleables;

/**
 * A preference action that starts an activity when clicked.
 *
 * The class name of the activity to start is read from the
 * preference attributes.
 *
 * The activity is launched as a dialog by specifying the "use_dialog_theme"
 * extra.
 *
 */
public class StartActivityPreference extends Preference {

    public static final String TAG = "@@" + StartActivityPreference.class.getSimpleName();
    public String activityClassName;

    public StartActivityPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public StartActivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.StartActivityPref);
        if (a != null) {
            // Index 0 holds the activity class name. Null makes clicks do nothing.
            activityClassName = a.getString(0);
            a.recycle();
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        if (activityClassName != null) {
            // Setup an intent for dialog
            Intent intent = new Intent();
            // ComponentName uses the context's package, so the class must belong to this app's
            // package.
            intent.setComponent(new ComponentName(getContext(), activityClassName));
            intent.putExtra("use_dialog_theme", true);
            try {
                // A missing activity is logged instead of crashing the preference screen.
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "Failed to start activity", ex);
            }
        }
    }
}
