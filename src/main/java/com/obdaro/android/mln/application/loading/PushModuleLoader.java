/*
 * Decides whether the app supports push and builds the PushModule in the background. Inside defer,
 * so at subscription time, it reads three settings. Only when all three exist does it ask
 * InstanceIdObservable for a token with the sender id; otherwise it goes on with an absent token.
 * The token is then combined with channel and general push services built on the app's network
 * service and app id. The module reaches the loading screen through the result's applier.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.InstanceIdObservable;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.service.ChannelPushServiceImpl;
import com.obdaro.mlndata.push.service.GeneralPushServiceImpl;
import com.google.common.base.Optional;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Builds the push module: the push services named in the settings and the GCM token of this install.
 */
public final class PushModuleLoader {
    public static final String TAG = PushModuleLoader.class.getSimpleName();
    static final String KEY_SENDER_ID = "GCM_SENDER_ID";
    static final String KEY_REGISTRATION_URL = "PUSH_REGISTRATION_URL";
    static final String KEY_SUBSCRIPTION_HOST = "PUSH_SUBSCRIPTION_HOST";

    private PushModuleLoader() {
    }

    public static Observable<LoadingResult> create(final Context context, final ContentRetriever contentRetriever,
                                                   final SettingRetriever settings) {
        // Only the application context is captured by the deferred work, not the passed context,
        // which may be an activity.
        final Context appContext = context.getApplicationContext();
        return Observable.defer(new Func0<Observable<LoadingResult>>() {
            @Override
            public Observable<LoadingResult> call() {
                final long startMs = AppLoadingActivity.getElapsedMs();
                final Optional<String> senderId = settings.getSettingForKey(KEY_SENDER_ID);
                final Optional<String> registrationUrl = settings.getSettingForKey(KEY_REGISTRATION_URL);
                final Optional<String> host = settings.getSettingForKey(KEY_SUBSCRIPTION_HOST);
                // Push needs all three values. For example, a sender id and a host without a
                // registration URL turn push off for the module.
                final boolean appSupportsPush = senderId.isPresent() && registrationUrl.isPresent() && host.isPresent();
                // When push is off, no token lookup runs, and the map below still builds a module
                // with an absent token.
                final Observable<Optional<String>> token = appSupportsPush
                        ? InstanceIdObservable.create(appContext, senderId.get())
                        : Observable.just(Optional.<String>absent());
                return token.map(new Func1<Optional<String>, LoadingResult>() {
                    @Override
                    public LoadingResult call(final Optional<String> token) {
                        // Read inside map, when the token arrives, so MobileLocalNews must have
                        // run onCreate; the app id used is the one current at that moment.
                        final OkNetwork network = MobileLocalNews.getNetworkService();
                        final String appId = MobileLocalNews.getAppId();
                        // The localhost fallbacks apply only when a setting is missing, which is
                        // exactly when appSupportsPush is false, so the module is flagged as not
                        // supporting push whenever they are used.
                        final PushModule module = new PushModule(appContext, appSupportsPush, token,
                                new ChannelPushServiceImpl(network, host.or("localhost"), appId),
                                new GeneralPushServiceImpl(network, registrationUrl.or("http://localhost/"), appId));
                        // The module is installed only when the loading screen applies this
                        // result.
                        return new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(final AppLoadingActivity activity) {
                                activity.applyPushModule(module);
                            }
                        });
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
    }
}
