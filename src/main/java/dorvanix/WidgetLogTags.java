/*
 * Holds the log tag shared by the widget code.
 */
package dorvanix;

/** Log tag of the widget code. */
public class WidgetLogTags {
    public static final String TAG = "@@Widget";
}
