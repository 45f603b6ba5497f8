/*
 * Shows the text from the intent's "feedback_text" extra in a text field and closes when the close
 * button is pressed. The title is the feedback title with "$APP" replaced by the widget name.
 */
package com.daldavo.a24clock.error;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalrirel.a24clock.R;

import java.util.regex.Pattern;

/**
 * Displays the feedback text passed in the intent.
 */
public class FeedbackViewUI extends ExceptionHandlerActivity {

    private static final String TAG = "@@" + FeedbackViewUI.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_view);

        String name = getString(R.string.widget_name);

        // Pattern.quote makes "$APP" match literally; unquoted, the "$" would be read as an
        // end-of-input anchor.
        setTitle(
                getString(R.string.feedback_title)
                .replaceAll(Pattern.quote("$APP"), name));

        // A missing extra yields null, which the text field shows as empty text.
        String text = getIntent().getStringExtra("feedback_text");

        ((EditText)findViewById(R.id.report_text)).setText(text);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackViewUI.this.finish();
            }
        });
    }
}
