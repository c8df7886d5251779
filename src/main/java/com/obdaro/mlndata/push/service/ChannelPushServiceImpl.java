/*
 * Sends channel subscribe and unsubscribe calls as JSON POSTs. The constructor fixes the two
 * endpoint URLs from the hostname and derives the app key from the app id. Each call builds a
 * PushSubscriptionData from that key, the platform, the token and the channel, serialises it with
 * Gson and hands the request to OkNetwork. The reply is mapped to PushSubscriptionResponse, and
 * both errors and an empty stream surface as ChannelSubscriptionException.
 */
package com.obdaro.mlndata.push.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionData;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.utils.RxDataUtils;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;
import rx.functions.Func1;

public class ChannelPushServiceImpl implements ChannelPushService {
    public static final String TAG = ChannelPushServiceImpl.class.getSimpleName();
    /**
     * Turns the app id into the key sent in every payload, e.g. appId "42" gives "MLN-42".
     */
    private static final String APP_KEY_FMT = "MLN-%s";
    private static final String PLATFORM = "GCM";
    private static final String VERSION = "v1";
    private final HttpUrl subscribeUrl;
    private final HttpUrl unsubscribeUrl;
    private final String appKey;
    private final OkNetwork network;

    public ChannelPushServiceImpl(OkNetwork network, String hostname, String appId) {
        this.network = network;
        this.appKey = String.format(APP_KEY_FMT, appId);

        subscribeUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(hostname)
                .addPathSegment("tokens")
                .addPathSegment(VERSION)
                .addPathSegment("subscribe")
                .build();

        unsubscribeUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(hostname)
                .addPathSegment("tokens")
                .addPathSegment(VERSION)
                .addPathSegment("unsubscribe")
                .build();
    }

    @Override
    public Observable<PushSubscriptionResponse> subscribeToChannel(final String token, String channelId) {
        PushSubscriptionData data = PushSubscriptionData.builder()
                .appKey(appKey)
                .platform(PLATFORM)
                .token(token)
                .channelId(channelId)
                .build();
        // The JSON body is built when the method is called, not when the returned Observable is
        // subscribed.
        String jsonData = RxDataUtils.gson().toJson(data);
        Request request = new Request.Builder()
                .url(subscribeUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), jsonData))
                .build();

        // Order matters: onErrorResumeNext wraps any failure from the call or from mapping the
        // reply and keeps the original as its cause, then switchIfEmpty turns a stream that
        // completes with no item into an error, so subscribers get either a response or a
        // ChannelSubscriptionException.
        return network.execute(request)
                .compose(RxDataUtils.responseAsType(PushSubscriptionResponse.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends PushSubscriptionResponse>>() {
                    @Override
                    public Observable<? extends PushSubscriptionResponse> call(Throwable throwable) {
                        return Observable.error(new ChannelSubscriptionException("Error subscribing to push", throwable));
                    }
                })
                .switchIfEmpty(Observable.<PushSubscriptionResponse>error(new ChannelSubscriptionException("No response from server when subscribing to push")));
    }

    /**
     * Same payload and error handling as subscribeToChannel; only the URL and the error messages
     * differ.
     */
    @Override
    public Observable<PushSubscriptionResponse> unsubscribeToChannel(final String token, String channelId) {
        PushSubscriptionData data = PushSubscriptionData.builder()
                .appKey(appKey)
                .platform(PLATFORM)
                .token(token)
                .channelId(channelId)
                .build();
        String jsonData = RxDataUtils.gson().toJson(data);
        Request request = new Request.Builder()
                .url(unsubscribeUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), jsonData))
                .build();

        return network.execute(request)
                .compose(RxDataUtils.responseAsType(PushSubscriptionResponse.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends PushSubscriptionResponse>>() {
                    @Override
                    public Observable<? extends PushSubscriptionResponse> call(Throwable throwable) {
                        return Observable.error(new ChannelSubscriptionException("Error unsubscribing from push", throwable));
                    }
                })
                .switchIfEmpty(Observable.<PushSubscriptionResponse>error(new ChannelSubscriptionException("No response from server when unsubscribing")));
    }
}
