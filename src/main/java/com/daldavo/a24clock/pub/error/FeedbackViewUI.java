/*
 * Shows a feedback report in an editable field, taking its text from the launching intent's
 * "feedback_text" extra. The title is the feedback title string with the widget name substituted,
 * and the close button gets a CloseClickListener.
 */
package com.daldavo.a24clock.pub.error;

import android.os.Bundle;
import android.widget.EditText;

import com.dalrirel.a24clock.R;

import java.util.regex.Pattern;

import dorvanix.CloseClickListener;

/**
 * Shows the user feedback report text.
 */
public class FeedbackViewUI extends ExceptionHandlerActivity {

    public final static String TAG = FeedbackViewUI.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_view);

        String name = getString(R.string.widget_name);

        String title = getString(R.string.feedback_title);
        // Pattern.quote keeps $APP literal, since a bare $ in a regex is an end anchor and the
        // pattern would never match.
        title = title.replaceAll(Pattern.quote("$APP"), name);
        setTitle(title);

        // Fills in report text
        String reportText = getIntent().getStringExtra("feedback_text");
        ((EditText)findViewById(R.id.report_text)).setText(reportText);

        findViewById(R.id.close).setOnClickListener(new CloseClickListener(this));
    }
}
