/*
 * Runs the push registration step of loading in the background, using the PushModule already
 * installed on MobileLocalNews and the values stored by Persistence. The general registration is
 * sent when the user answered the opt-in or when the old token is flagged for removal: it
 * subscribes if the user opted in and unsubscribes otherwise. Channels queued for deferred removal
 * are unsubscribed unless the user still wants pushes for them. All requests run merged; the
 * deferred flags are cleared only when every request succeeds, while a failure is logged and
 * leaves them for the next run.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.data.ApplicationUserChannelStore;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.channels.UserChannel;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Registers the push token for news pushes when the user opted in, and removes it when the user opted out or a
 * push the user didn't want asked for it; unsubscribes the channels such pushes came for.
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
                // Built up front and carries no applier; each branch below emits this same object.
                final LoadingResult result = new LoadingResult(TAG, startMs);
                final PushModule pushModule = MobileLocalNews.getPushModule();
                final Optional<String> token = pushModule.getGcmPushToken();
                final int optIn = Persistence.getUserOptInStatus(prefs);
                // Status 3, not asked yet, counts only when the old token is flagged. For example,
                // status 3 with the flag set gives true and leads to the unsubscribe request
                // below.
                final boolean general = optIn == OPTED_IN || optIn == OPTED_OUT
                        || Persistence.isOldGCMTokenToUnregister(prefs);
                final Set<String> channels = Persistence.getDeferredUnregisterChannels(prefs);
                // Nothing is sent without push support or a token, or when there is neither a
                // general registration nor a deferred channel to handle; the stored flags then
                // stay as they are.
                if (!pushModule.doesAppSupportPush() || !token.isPresent() || (!general && channels.isEmpty())) {
                    return Observable.just(result);
                }
                // Only status 1 subscribes. Status 2, and status 3 with the old-token flag,
                // unsubscribe the token.
                final Observable<GeneralSubscriptionResponse> request = optIn == OPTED_IN
                        ? pushModule.getGeneralPushService().subscribeToGeneral(token.get())
                        : pushModule.getGeneralPushService().unsubscribeFromGeneral(token.get());
                // Cast to Object so the general response can be merged with the channel responses.
                // With general false, only channel requests run.
                Observable<Object> requests = general ? request.cast(Object.class) : Observable.<Object>empty();
                final Set<String> wanted = new HashSet<>();
                // The channels the user saved with user push turned on are the ones still wanted.
                for (UserChannel userChannel : new ApplicationUserChannelStore(context).restoreUserChannels()) {
                    if (userChannel.getConfig().isUserPush()) {
                        wanted.add(userChannel.getChannelId());
                    }
                }
                // a channel the user subscribed since the push asked for its removal stays
                for (String channel : Sets.difference(channels, wanted)) {
                    // With deferred {a, b} and wanted {b}, only a is unsubscribed. Merging starts
                    // the requests together instead of one after another.
                    requests = requests.mergeWith(
                            pushModule.getChannelPushService().unsubscribeToChannel(token.get(), channel));
                }
                // toList waits for every merged request to complete. With no requests at all it
                // emits an empty list, so the flags are still cleared.
                return requests.toList()
                        .map(new Func1<List<Object>, LoadingResult>() {
                            @Override
                            public LoadingResult call(final List<Object> responses) {
                                // Cleared only after all requests succeeded. This also drops a
                                // deferred channel that was kept because the user wants it again.
                                Persistence.clearDeferredUnregister(prefs);
                                Timber.i("Push registration (opt in %d), channels unsubscribed %s", optIn, channels);
                                return result;
                            }
                        })
                        .onErrorReturn(new Func1<Throwable, LoadingResult>() {
                            @Override
                            public LoadingResult call(final Throwable throwable) {
                                // Any failed request lands here. The deferred flags stay set, so
                                // the next run tries again, and the step still ends with the same
                                // result.
                                Timber.w(throwable, "Push registration failed");
                                return result;
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }
}
