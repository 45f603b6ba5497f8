package dorvanix;

import com.dalrirel.a24clock.R;

/**
 * The attribute arrays of the custom preferences, in the index order that they read.
 * Each array ascends, as attrs.xml declares its attributes in this order.
 */
public final class Styleables {

    /** SliderPreference: 0 padding, 1 entries, 2 (unused), 3 offset, 4 int-valued. */
    public static final int[] CustomPrefs = {
            R.attr.extraPadding, R.attr.sliderEntries, R.attr.sliderUnits,
            R.attr.progressOffset, R.attr.intValued };

    /** StartActivityPreference: 0 the activity class name. */
    public static final int[] StartActivityPref = { R.attr.activityClass };

    /** TogglePreference: 0 inverted dependents, 1 padding offset. */
    public static final int[] TogglePreference = { R.attr.invertDependents, R.attr.paddingOffset };
}
