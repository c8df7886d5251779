/*
 * Deprecated client for general, non-channel push registration. The constructor extends the given
 * registration URL with android/register and android/unregister and derives the app key from the
 * app id. Subscribing POSTs a JSON GeneralSubscriptionRequest, while unsubscribing sends a
 * bodyless DELETE that carries the key and token in the path. Both map the reply to
 * GeneralSubscriptionResponse and turn errors or an empty result into SubscriptionException.
 */
package com.obdaro.mlndata.push.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionRequest;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.obdaro.mlndata.utils.RxDataUtils;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;
import rx.functions.Func1;

@SuppressWarnings("DefaultFileTemplate")
@Deprecated
public class GeneralPushServiceImpl implements GeneralPushService {
    public static final String TAG = GeneralPushServiceImpl.class.getSimpleName();
    /**
     * Same format as the channel service: appId "7" gives "MLN-7".
     */
    private static final String APP_KEY_FMT = "MLN-%s";
    private static final String VERSION = "v0";
    private final HttpUrl subscribeUrl;
    private final HttpUrl unsubscribeUrl;
    private final OkNetwork network;
    private final String appKey;

    public GeneralPushServiceImpl(OkNetwork network, String registrationUrl, String appId) {
        this.network = network;
        this.appKey = String.format(APP_KEY_FMT, appId);

        // registrationUrl must be a full http or https URL, since HttpUrl.parse returns null for
        // anything else and construction then fails; segments go after any path it already has,
        // e.g. a base ending in /push yields .../push/android/register.
        subscribeUrl = HttpUrl.parse(registrationUrl)
                .newBuilder()
                .addPathSegment("android")
                .addPathSegment("register")
                .build();

        unsubscribeUrl = HttpUrl.parse(registrationUrl)
                .newBuilder()
                .addPathSegment("android")
                .addPathSegment("unregister")
                .build();
    }

    /**
     * Here the app key and token travel in the JSON body, whereas unsubscribe puts them in the
     * URL.
     */
    @Override
    public Observable<GeneralSubscriptionResponse> subscribeToGeneral(final String token) {
        GeneralSubscriptionRequest data = GeneralSubscriptionRequest.builder()
                .appKey(appKey)
                .token(token)
                .build();
        String jsonData = RxDataUtils.gson().toJson(data);
        Request request = new Request.Builder()
                .url(subscribeUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), jsonData))
                .build();

        return network.execute(request)
                .compose(RxDataUtils.responseAsType(GeneralSubscriptionResponse.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<GeneralSubscriptionResponse>>() {
                    @Override
                    public Observable<GeneralSubscriptionResponse> call(Throwable throwable) {
                        return Observable.error(new SubscriptionException("Error subscribing to push", throwable));
                    }
                })
                .switchIfEmpty(Observable.<GeneralSubscriptionResponse>error(new SubscriptionException("No response from server when subscribing to push")));
    }

    /**
     * addPathSegment percent-encodes each value, so a token containing '/' stays a single segment;
     * with appId "7" and token "abc" the DELETE goes to .../android/unregister/MLN-7/abc.
     */
    @Override
    public Observable<GeneralSubscriptionResponse> unsubscribeFromGeneral(final String token) {
        // format is .../unregister/app_key/token
        HttpUrl url = unsubscribeUrl.newBuilder().addPathSegment(appKey).addPathSegment(token).build();
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .build();
        // Error wrapping runs before switchIfEmpty, so a failure keeps its cause and an empty
        // reply becomes its own SubscriptionException.
        return network.execute(request)
                .compose(RxDataUtils.responseAsType(GeneralSubscriptionResponse.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<GeneralSubscriptionResponse>>() {
                    @Override
                    public Observable<GeneralSubscriptionResponse> call(Throwable throwable) {
                        return Observable.error(new SubscriptionException("Error unsubscribing to push", throwable));
                    }
                })
                .switchIfEmpty(Observable.<GeneralSubscriptionResponse>error(new SubscriptionException("No response from server when unsubscribing to push")));

    }
}
