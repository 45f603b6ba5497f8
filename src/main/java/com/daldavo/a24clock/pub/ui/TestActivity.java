/*
 * Displays the current resource Configuration, rendered through its toString, under a "Config:"
 * header in the test screen's only text view.
 */
package com.daldavo.a24clock.pub.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.dalrirel.a24clock.R;

public class TestActivity extends Activity {

    public TestActivity(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_screen);

        TextView t = (TextView) findViewById(R.id.text);
        Configuration cfg = getResources().getConfiguration();
        t.setText("Config:\n" + cfg.toString() + "\n");
    }
}
