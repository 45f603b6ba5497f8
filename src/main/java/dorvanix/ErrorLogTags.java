/*
 * Log tag shared by the error reports, with the same "@@" prefix as the other tags.
 */
package dorvanix;

/** Log tag of the error reports. */
public class ErrorLogTags {
    public static final String TAG = "@@Error";
}
