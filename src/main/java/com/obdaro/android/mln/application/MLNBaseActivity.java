package com.obdaro.android.mln.application;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import timber.log.Timber;

/**
 * Base of the app's screens. A screen created while the app is not loaded (a cold start, or the
 * process was recreated) sends its own intent through {@link AppLoadingActivity} and finishes.
 */
public abstract class MLNBaseActivity extends AppCompatActivity {

    boolean expired = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MobileLocalNews.isLoadingComplete()) {
            Timber.i("%s created before the app was loaded, loading first", getClass().getSimpleName());
            expired = true;
            startActivity(AppLoadingActivity.newIntent(this, getIntent()));
            finish();
        }
    }
}
