package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.google.common.base.Optional;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Registers the push token for news pushes when the user opted in, and removes it when the user opted out.
 */
public final class PushRegistoryLoader {
    public static final String TAG = PushRegistoryLoader.class.getSimpleName();
    private static final int OPTED_IN = 1;
    private static final int OPTED_OUT = 2;

    private PushRegistoryLoader() {
    }

    public static Observable<LoadingResult> create(final Context context, final SharedPreferences prefs,
                                                   final SettingRetriever settings) {
        return Observable.defer(new Func0<Observable<LoadingResult>>() {
            @Override
            public Observable<LoadingResult> call() {
                final long startMs = AppLoadingActivity.getElapsedMs();
                final LoadingResult result = new LoadingResult(TAG, startMs);
                final PushModule pushModule = MobileLocalNews.getPushModule();
                final Optional<String> token = pushModule.getGcmPushToken();
                final int optIn = Persistence.getUserOptInStatus(prefs);
                if (!pushModule.doesAppSupportPush() || !token.isPresent()
                        || (optIn != OPTED_IN && optIn != OPTED_OUT)) {
                    return Observable.just(result);
                }
                final Observable<GeneralSubscriptionResponse> request = optIn == OPTED_IN
                        ? pushModule.getGeneralPushService().subscribeToGeneral(token.get())
                        : pushModule.getGeneralPushService().unsubscribeFromGeneral(token.get());
                return request
                        .map(new Func1<GeneralSubscriptionResponse, LoadingResult>() {
                            @Override
                            public LoadingResult call(final GeneralSubscriptionResponse response) {
                                Timber.i("Push registration (opt in %d) success %B", optIn, response.isSuccess());
                                return result;
                            }
                        })
                        .onErrorReturn(new Func1<Throwable, LoadingResult>() {
                            @Override
                            public LoadingResult call(final Throwable throwable) {
                                Timber.w(throwable, "Push registration failed");
                                return result;
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }
}
