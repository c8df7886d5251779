/*
 * Wraps one Google native content ad load in an RxJava Observable. Subscribing runs call(), which
 * builds an AdLoader from the held context, the ad unit id and the mediation extras, then hands it
 * to the subclass through makeAdRequestWithLoader, which decides how the request is sent. The same
 * object is registered as both content-ad listener and ad listener, so a load or a failure comes
 * back through onContentAdLoaded or onAdFailedToLoad, and both deliver to the subscriber stored by
 * call(). call() must therefore run before either callback, and the finished flag lets only the
 * first outcome reach the subscriber.
 */
package com.obdaro.android.mln.app.interactor.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

/**
 * Base implementation for requesting Google Native Ad content.
 */
public abstract class GoogleNativeContentAdRequestOnSubscribe extends AdListener implements Observable.OnSubscribe<NativeContentAd>, NativeContentAd.OnContentAdLoadedListener {

    private final String adUnitId;
    private final String categoryName;
    private final String subcategoryName;
    private final AppAdvisor appAdvisor;
    private final Map<String, String> requestAdvice;

    /**
     * Set after the first success or failure callback has signalled the subscriber, so any later
     * callback returns without emitting.
     */
    private boolean finished = false;
    private Subscriber<? super NativeContentAd> subscriber;
    /**
     * Held weakly so a pending request does not keep the context alive; if it has been collected
     * by the time call() runs, null is what gets passed to AdLoader.Builder.
     */
    private WeakReference<Context> contextWeakReference = new WeakReference<>(null);

    public GoogleNativeContentAdRequestOnSubscribe(
            Context activity,
            AppAdvisor appAdvisor,
            String adUnitId,
            String categoryName, String subcategoryName,
            Map<String, String> requestAdvice) {
        this.adUnitId = adUnitId;
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;

        contextWeakReference = new WeakReference<>(activity);
        this.appAdvisor = appAdvisor;
        // requestAdvice is required: a null map throws NullPointerException here, at construction,
        // rather than later in call().
        this.requestAdvice = Preconditions.checkNotNull(requestAdvice);
    }

    /**
     * Called once per call() with a fully built loader; the subclass issues the request on it
     * using the given extras.
     */
    protected abstract void makeAdRequestWithLoader(AdLoader adLoader, List<NetworkExtras> extras);

    /**
     * Label used in every log line and in the message of each error emitted to the subscriber.
     */
    protected abstract String getAdTypeDescription();

    @Override
    public void call(Subscriber<? super NativeContentAd> subscriber) {
        // Stored before the loader is built because both callbacks read this field to deliver
        // their result.
        this.subscriber = subscriber;
        Context context = contextWeakReference.get();
        // Extras are computed again on each subscription from the advisor, category, subcategory
        // and advice map.
        List<NetworkExtras> extras = GoogleAdRequestUtils.getMediationExtras(appAdvisor, categoryName, subcategoryName, requestAdvice);
        AdLoader.Builder loaderBuilder = new AdLoader.Builder(context, adUnitId)
                .forContentAd(this)
                .withAdListener(this)
                .withNativeAdOptions(getNativeAdOptions());
        AdLoader loader = loaderBuilder.build();

        makeAdRequestWithLoader(loader, extras);

        Timber.d("%s Requested", getAdTypeDescription());
    }


    @NonNull
    private NativeAdOptions getNativeAdOptions() {
        return new NativeAdOptions.Builder()
                .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                .setRequestMultipleImages(true)
                .build();
    }

    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        // A result arriving after unsubscription is dropped without setting finished.
        if (finished || subscriber.isUnsubscribed()) {
            return;
        }
        Timber.d("%s Received", getAdTypeDescription());

        // Exactly one ad is emitted, followed immediately by completion.
        subscriber.onNext(nativeContentAd);
        subscriber.onCompleted();

        finished = true;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (finished || subscriber.isUnsubscribed()) {
            return;
        }
        String adType = getAdTypeDescription();
        // NO_FILL completes without an item, so the Observable ends empty; the internal,
        // invalid-request and network codes end with onError carrying the ad type and code name.
        // Any other code matches no case and sends nothing to the subscriber, yet finished is
        // still set below.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_NO_FILL: {
                Timber.d("%s request return ERROR_CODE_NO_FILL", adType);
                subscriber.onCompleted();
                break;
            }
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: {
                Timber.e("%s request return ERROR_CODE_INTERNAL_ERROR", adType);
                subscriber.onError(new Exception(adType + " Error: ERROR_CODE_INTERNAL_ERROR"));
                break;
            }
            case AdRequest.ERROR_CODE_INVALID_REQUEST: {
                Timber.e("%s request return ERROR_CODE_INVALID_REQUEST", adType);
                subscriber.onError(new Exception(adType + " Error: ERROR_CODE_INVALID_REQUEST"));
                break;
            }
            case AdRequest.ERROR_CODE_NETWORK_ERROR: {
                Timber.e("%s request return ERROR_CODE_NETWORK_ERROR", adType);
                subscriber.onError(new Exception(adType + " Error: ERROR_CODE_NETWORK_ERROR"));
                break;
            }
        }

        finished = true;
    }

}
