package com.obdaro.android.mln.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.obdaro.android.mln.R;

/**
 * Shows the diagnostics text of the app.
 */
public class DebugActivity extends AppCompatActivity {

    public static Intent newIntent(final Context context) {
        return new Intent(context, DebugActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        final TextView text = findViewById(R.id.debug_text);
        text.setText(DebugUtils.getDebugTextBlob(this));
    }
}
