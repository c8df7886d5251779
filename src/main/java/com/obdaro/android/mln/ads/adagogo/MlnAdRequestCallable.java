/*
 * Runs one ad request on whatever thread calls it and reports the outcome both as the return value
 * and through a callback. The context, advisor and callback are held only weakly, so the task
 * keeps none of them alive; any that has been collected by the time call runs is skipped. Advice
 * parameters and the detected location feed the request, and only the first ad of a filled
 * response is kept.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class MlnAdRequestCallable implements Callable<Optional<MlnAd>> {
    private final WeakReference<Context> wContext;
    private final WeakReference<AdAdvisor> wAdvisor;
    private final WeakReference<MlnAdRequestCallback> wCallback;

    private final MlnAdType mAdType;

    public MlnAdRequestCallable(Context context, AdAdvisor advisor, MlnAdType type, MlnAdRequestCallback callback) {
        wContext = new WeakReference<>(context);
        wAdvisor = new WeakReference<>(advisor);
        wCallback = new WeakReference<>(callback);

        mAdType = type;
    }

    /**
     * The intersection bound lets one object that is at once a Context, an AdAdvisor and a
     * callback fill all three roles.
     */
    public <T extends Context & AdAdvisor & MlnAdRequestCallback>
    MlnAdRequestCallable(T parent, MlnAdType type) {
        wContext = new WeakReference<Context>(parent);
        wAdvisor = new WeakReference<AdAdvisor>(parent);
        wCallback = new WeakReference<MlnAdRequestCallback>(parent);

        mAdType = type;
    }

    @Override
    public Optional<MlnAd> call() throws Exception {
        // Stays absent unless a filled response arrives, so a collected context, a thrown error or
        // an unfilled response all end in onNoAdsReceived.
        Optional<MlnAd> adagogoAdOptional = Optional.absent();
        Context context = wContext.get();
        if (context != null) {
            AdAdvisor advisor = wAdvisor.get();
            Map<String, String> advice;
            try {
                if (advisor != null) {
                    advice = advisor.getAdRequestParams();
                } else {
                    // Without an advisor the request still goes out, with an empty parameter map.
                    advice = ImmutableMap.of();
                }
                Location loc = MobileLocalNews.getDetectedLocation();
                MlnAdRequest request = MlnAdRequest.createRequest(mAdType, advice, loc);
                MlnAdResponse response = request.getResponse(context);
                if (response.wasFilled()) {
                    adagogoAdOptional = Optional.of(response.getAds().get(0));
                }
            } catch (Throwable t) {
                Timber.d(t, "No ads received");
            }
        }
        // The callback runs on the thread executing call, and still runs when the context was
        // already gone.
        MlnAdRequestCallback callback = wCallback.get();
        if (callback != null) {
            if (adagogoAdOptional.isPresent()) {
                callback.onAdsReceived(adagogoAdOptional.get());
            } else {
                callback.onNoAdsReceived();
            }
        }
        return adagogoAdOptional;
    }
}
