/*
 * Fills a text view with the debug text. The post button uploads a fresh copy through GistUtils
 * and offers the returned link in a share sheet; a failure is logged and shown as a toast.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.impl.Shareable;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * Shows the diagnostics text of the app, and shares it as a gist.
 */
public class DebugActivity extends AppCompatActivity {

    private static final String GIST_TITLE = "Debug text";

    public static Intent newIntent(final Context context) {
        return new Intent(context, DebugActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        final TextView text = findViewById(R.id.debug_text);
        text.setText(DebugUtils.getDebugTextBlob(this));
        findViewById(R.id.post_gist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The text is rebuilt at click time, so it includes events recorded since the
                // screen opened.
                GistUtils.postGist(GIST_TITLE, "debug.txt", DebugUtils.getDebugTextBlob(DebugActivity.this).toString())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(final String link) {
                                // Results are observed on the main thread, so the share activity
                                // starts and the toast shows on the UI thread; the gist link is
                                // shared under the same title.
                                startActivity(MlnUriIntents.shareIntent(DebugActivity.this, new Shareable.Share(GIST_TITLE, link)));
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable error) {
                                // The error is logged with its stack trace, and the user sees only
                                // a short toast.
                                Timber.e(error, "Posting the debug text failed");
                                Toast.makeText(DebugActivity.this, R.string.post_debug_gist_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }
}
