package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.view.LoadingScreenViewEvent;

import rx.Observable;
import rx.functions.Func0;

/**
 * Starts the analytics session of this app run and records the loading screen in it.
 */
public final class StartSessionLoader {
    public static final String TAG = StartSessionLoader.class.getSimpleName();

    private StartSessionLoader() {
    }

    public static Observable<LoadingResult> create(final Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.defer(new Func0<Observable<LoadingResult>>() {
            @Override
            public Observable<LoadingResult> call() {
                final long startMs = AppLoadingActivity.getElapsedMs();
                final MLNSession session = MLNSession.getExistingInstance(appContext);
                session.recordEvent(new LoadingScreenViewEvent(session.getClock().timestamp()));
                return Observable.just(new LoadingResult(TAG, startMs));
            }
        });
    }
}
