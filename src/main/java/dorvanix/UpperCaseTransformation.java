/*
 * Shows text in upper case, using the locale from the context's configuration; null text gives
 * null, and focus changes are ignored.
 */
package dorvanix;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

public class UpperCaseTransformation implements TransformationMethod {
    public Locale locale;

    public UpperCaseTransformation(Context context) {
        // The locale is read once here, so a later configuration change does not alter the case
        // mapping unless this field is reassigned.
        this.locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return source != null ? source.toString().toUpperCase(locale) : null;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // ignore
    }
}
