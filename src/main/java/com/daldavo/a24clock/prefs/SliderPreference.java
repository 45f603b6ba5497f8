/*
 * A preference that shows a fixed list of value/label entries as steps on a progress bar, where
 * each tap moves to the next entry and wraps to the first. readAttributes parses the entry list
 * and the padding and offset settings. onBindView turns the current value into a bar position and
 * builds the click action that onClick runs. applyIndex checks with the standard change listener,
 * then updates the bar, the label and the value. setValue stores the value as an int or a string.
 * The seek bar's tag holds the last applied index, so each tap continues from there.
 */
package com.daldavo.a24clock.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrirel.a24clock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import dorvanix.Styleables;
import dorvanix.ValuePair;

/**
 * A generic touch and tap slider preference.
 *
 * The preference is configured by an entries attribute that should follow
 * this format, separated by vertical bar (|):
 * <code>value:display-text</code>.
 *
 */
public class SliderPreference extends Preference {

    public static final String TAG = SliderPreference.class.getSimpleName();

    /**
     * Pairs of stored value and display text in entry order; the bar position and the seek bar tag
     * both track an index into this array.
     */
    public ValuePair<String, String> entries[];
    /**
     * When true, the value is persisted as an int, so every entry value must parse as an integer
     * or setValue throws NumberFormatException.
     */
    public boolean intValued;
    public String value;
    public OnPreferenceChangeListener changeListener;
    public float extraPadding;
    public Runnable clickAction;
    /**
     * Stays -1 until the first bind records the container's own left padding.
     */
    public int basePaddingLeft = -1;
    /**
     * Bar position of the first entry; later entries are spaced above it.
     */
    public int progressOffset = 0;

    public String getValue() {
        return value;
    }

    public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SliderPreference(Context context) {
        super(context);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        List<ValuePair<String, String>> entryList = new ArrayList<ValuePair<String, String>>();

        // Indices read here: 0 is extra left padding, 1 is the entries string resource, 3 is the
        // progress offset and 4 is the int-valued flag.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.CustomPrefs);
        if (a != null) {
            extraPadding = a.getDimension(0, 0);
            progressOffset = a.getInteger(3, 0);
            intValued = a.getBoolean(4, false);
            int id = a.getResourceId(1, -1);
            if (id > 0) {
                String text = context.getResources().getString(id);
                // For example, "0:Off|1:On" gives the pairs (0, Off) and (1, On). A group without
                // exactly one colon is dropped, so labels cannot contain ':'.
                String[] groups = text.split(Pattern.quote("|"));
                for (String group : groups) {
                    String[] parts = group.split(Pattern.quote(":"));
                    if (parts.length == 2) {
                        entryList.add(ValuePair.of(parts[0].trim(), parts[1].trim()));
                    }
                }
            }

            entries = entryList.toArray(ValuePair.newArray(entryList.size()));
            a.recycle();
        }

        setLayoutResource(R.layout.preference_slider);
        setWidgetLayoutResource(R.layout.preference_slider_widget);
    }

    public void setOnChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setValue(String val) {
        // A null previous value counts as unchanged, so the first assignment, such as the initial
        // load, never fires changeListener.
        boolean unchanged = value == null || value.equals(val);
        value = val;
        if (intValued) {
            persistInt(Integer.parseInt(val));
        } else {
            persistString(val);
        }
        // Dependents are re-evaluated on each set, and a value of "0" disables them.
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
        if (!unchanged && changeListener != null) {
            changeListener.onPreferenceChange(this, val);
        }
    }

    public final void applyIndex(int val, int units, final ProgressBar seek, final TextView label) {
        int size = entries.length;
        // An index outside the entries does nothing at all.
        if (val >= 0 && val < size) {
            ValuePair<String, String> item = entries[val];
            String v = item.getFirst();
            // If the standard listener rejects the value, the bar, label and value all stay as
            // they were; changeListener is called later, from setValue.
            if (callChangeListener(v)) {
                seek.setTag(Integer.valueOf(val));
                // For example, index 2 with 30 units and offset 10 gives progress 70.
                seek.setProgress(progressOffset + val * units);
                label.setText(item.getSecond());
                setValue(v);
            }
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        View relativeContainer = view.findViewById(R.id.relative_container);
        if (relativeContainer != null) {
            // onBindView can be called multiple times, so only remember
            // the base left padding value the first time round.
            if (basePaddingLeft < 0) {
                basePaddingLeft = relativeContainer.getPaddingLeft();
            }
            // The extra padding is always added to the remembered base, so repeated binds do not
            // pile it up.
            relativeContainer.setPadding(
                    (int) (basePaddingLeft + extraPadding),
                    relativeContainer.getPaddingTop(),
                    relativeContainer.getPaddingRight(),
                    relativeContainer.getPaddingBottom());
        }
        final TextView label = (TextView) view.findViewById(R.id.seekLabel);
        final ProgressBar seekBar = (ProgressBar)view.findViewById(R.id.seekBar);

        int count = entries.length;
        // Entries are spread over the range above the offset. For example, 4 entries with offset
        // 10 give units (100-10)/3 = 30 and max 100. Integer division can leave max below 100.
        // A single entry gets no units and stays at the offset.
        int multUnits = count < 2 ? 0 : (100 - progressOffset) / (count - 1);
        // With no entries, units are 0 and max is just the offset.
        seekBar.setMax(progressOffset + (count - 1) * multUnits);

        boolean updated = false;
        for (int i = 0; i < count; i++) {
            if (entries[i].getFirst().equals(value)) {
                // This also sets the tag and calls setValue again with the same value, so
                // changeListener is not fired.
                applyIndex(i, multUnits, seekBar, label);
                updated = true;
                break;
            }
        }

        // If no entry matches, the bar goes to 0, not to the offset, and the tag is not set here;
        // a first tap then moves to index 1.
        if (!updated && count > 0) {
            seekBar.setProgress(0);
            label.setText(entries[0].getSecond());
        }

        clickAction = new Runnable() {
            @Override
            public void run() {
                int n = 1;

                if (seekBar.getTag() instanceof Integer) {
                    // The tag holds the last applied index; without it, n stays 1.
                    n = ((Integer)seekBar.getTag()).intValue() + 1;
                }
                // Wraps around: with 3 entries, a tap on index 2 gives n = 3, which resets to 0.
                if (n >= count) {
                    n = 0;
                }
                applyIndex(n, multUnits, seekBar, label);
            }
        };
    }

    @Override
    public void onClick() {
        super.onClick();
        // The action exists only after the first bind, so earlier clicks do nothing beyond the
        // base handling.
        if (clickAction != null) {
            clickAction.run();
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The default is read as a string even for int-valued sliders; setValue parses it when
        // needed.
        return a.getString(index);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only state of exactly this SavedState class is unpacked; any other state goes to the
        // superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads its value from storage, so only an unpersisted one keeps
        // the value in the saved state.
        if (isPersistent()) {
            // No need to save instance state
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            String val = value;
            if (intValued) {
                // MIN_VALUE marks "nothing read". When nothing is stored or the stored type is not
                // an int, val keeps the current value. A stored MIN_VALUE is treated the same way.
                int i = Integer.MIN_VALUE;
                try {
                    i = getPersistedInt(Integer.MIN_VALUE);
                } catch (ClassCastException ex) {
                    Log.e(TAG, "Failed to read slider pref " + getKey(), ex);
                }
                if (i != Integer.MIN_VALUE) {
                    val = Integer.toString(i);
                }
            } else {
                // The current value serves as the default when nothing is persisted.
                val = getPersistedString(val);
            }
            setValue(val);
        } else {
            setValue((String)defaultValue);
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        // The value "0" disables dependents on top of the base class rule.
        return "0".equals(value) || super.shouldDisableDependents();
    }

    /**
     * SavedState, a subclass of {@link BaseSavedState}, will store the state
     * of our custom property.
     *
     * Provides a state for the {@link SliderPreference},
     * which handles persistence when the activity can be destroyed and recreated.
     * This saves the selected value.
     */
    public static class SavedState extends Preference.BaseSavedState {

        public String value;

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        public SavedState(Parcel source) {
            super(source);
            // Fields are read in the order writeToParcel writes them: the superclass state first,
            // then the value.
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }
    }

}
