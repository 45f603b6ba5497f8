/*
 * Shows the current resource Configuration, as given by its toString under a "Config:" heading, in
 * the text view of the test_screen layout, built once in onCreate and never refreshed.
 */
package com.daldavo.a24clock.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.dalrirel.a24clock.R;

public class TestActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_screen);

        TextView text = (TextView) findViewById(R.id.text);
        StringBuilder sb = new StringBuilder();

        Configuration config = getResources().getConfiguration();
        sb.append("Config:\n").append(config.toString()).append("\n");

        text.setText(sb.toString());
    }
}
