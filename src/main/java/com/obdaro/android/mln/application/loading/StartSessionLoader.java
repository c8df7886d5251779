/*
 * Sets up error reporting and records the loading-screen view in the analytics session when
 * subscribed. The SENTRY_DSN setting picks between a sending config and a store-only config. Both
 * keep events in a sentry folder under the app's files directory and use a client from
 * MobileLocalNews.buildHttpClient. Settings are read through MobileLocalNews, so the app content
 * must be set before subscription. There is no subscribeOn, so the work runs on the subscribing
 * thread.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.os.Looper;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.obdaro.android.mln.application.MobileLocalNews;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.view.LoadingScreenViewEvent;
import com.obdaro.sentry.Sentry;

import java.io.File;

import rx.Observable;
import rx.functions.Func0;

/**
 * Starts the error reporting (SENTRY_DSN; saved events are sent) and the analytics session of this app
 * run, and records the loading screen in it.
 */
public final class StartSessionLoader {
    public static final String TAG = StartSessionLoader.class.getSimpleName();

    private StartSessionLoader() {
    }

    public static Observable<LoadingResult> create(final Context context) {
        // Only the application context is kept by the deferred work.
        final Context appContext = context.getApplicationContext();
        return Observable.defer(new Func0<Observable<LoadingResult>>() {
            @Override
            public Observable<LoadingResult> call() {
                final long startMs = AppLoadingActivity.getElapsedMs();
                final Optional<String> dsn = MobileLocalNews.getSettingRetriever().getSettingForKey("SENTRY_DSN");
                // Checked before init, so the uncaught exception handler below is installed only
                // when Sentry reported no configuration at this point.
                final boolean handlerInstalled = Sentry.isConfigured();
                final File store = new File(appContext.getFilesDir(), "sentry");
                // The in-app filter decides which stack frames count as the app's own: a module
                // name matching one of the listed package prefixes followed by a dot.
                Sentry.init((dsn.isPresent() ? Sentry.Config.create(dsn.get(), store) : Sentry.Config.createStoreOnly(store))
                        .network(MobileLocalNews.getInstance(appContext).buildHttpClient().build())
                        .inAppFilter(new Predicate<String>() {
                            @Override
                            public boolean apply(final String module) {
                                // the app's own packages: the culprit is the first frame of the app
                                return module.matches("(com\\.(obdaro|ixrotor|bradanor|ixdenor)|net\\.sydalor)\\..*");
                            }
                        }));
                if (!handlerInstalled) {
                    Sentry.installUncaughtExceptionHandler(Looper.getMainLooper().getThread());
                }
                // Uses an existing session instance rather than creating one, and stamps the event
                // with the session's own clock.
                final MLNSession session = MLNSession.getExistingInstance(appContext);
                session.recordEvent(new LoadingScreenViewEvent(session.getClock().timestamp()));
                // No applier, since this step changes nothing on the loading screen.
                return Observable.just(new LoadingResult(TAG, startMs));
            }
        });
    }
}
