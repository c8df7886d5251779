/*
 * Shows the open-source licence text on a plain screen by reusing the debug layout and filling its
 * single text view from a string resource.
 */
package com.obdaro.android.mln.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.obdaro.android.mln.R;

/**
 * Lists the open-source software the app uses and their licences.
 */
public class OssInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must contain a TextView with the id debug_text, or the setText call below
        // fails.
        setContentView(R.layout.activity_debug);
        final TextView text = findViewById(R.id.debug_text);
        text.setText(R.string.oss_licenses);
    }
}
