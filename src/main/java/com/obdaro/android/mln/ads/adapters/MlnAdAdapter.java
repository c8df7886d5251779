/*
 * Serves ads from the MlnAd request path as a BannerClientAdapter. initialize creates a single
 * AdagogoAdapterView and reads the rotation length. The Callable from makeAdRequest fetches one ad
 * synchronously, stores it and gives it to that view. consumeAdView loads the stored ad into the
 * view, and onImpression reports the ad as shown. resume, pause and destroy only log.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdResponse;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdapterState;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdRequestCallable;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.adagogo.StaticMlnAdAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class MlnAdAdapter implements BannerClientAdapter {
    private static final int DEFAULT_ROTATION_LENGTH = 15;

    private AdapterState mState = AdapterState.UNCONFIGURED;
    private AdagogoAdapterView mAdView = null;
    /**
     * Holds the ad from the last fill; a NOT_FILLED request leaves the previous ad in place.
     */
    private MlnAd mAd = null;
    private WeakReference<Activity> wActivity = null;
    private ImmutableMap<String, String> mRequestAdviceCopy = null;
    private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;

    @Override
    public void configure() {
        Timber.d("configure");
        mState = AdapterState.UNINITIALIZED;
    }

    @Override
    public void resume() {
        Timber.d("resume ad");
    }

    @Override
    public void pause() {
        Timber.d("pause ad");
    }

    @Override
    public void destroy() {
        Timber.d("destroy");
    }

    @Override
    public View consumeAdView() {
        Timber.d("consumeAdView");
        // Assumes initialize created the view and a request already filled it with an ad.
        mAdView.loadAd();
        return mAdView;
    }

    @Override
    public String getDebugId() {
        // Gives "Adagogo-empty" until the first ad is filled, and after that "Adagogo-" plus the
        // ad's id.
        StringBuffer tag = new StringBuffer("Adagogo-");
        if (mAd != null) {
            tag.append(mAd.getId());
        } else {
            tag.append("empty");
        }
        return tag.toString();
    }

    @Override
    public String getDescription() {
        return "Adagogo Adapter";
    }

    @Override
    public int getDisplayInterval() {
        Timber.d("getDisplayInterval");
        return mDisplayInterval;
    }

    @Override
    public AdapterState getState() {
        return mState;
    }

    @Override
    public void initialize(Activity activity) {
        Timber.d("initialize");
        Preconditions.checkNotNull(activity);
        // Falls back to 15 when the MLN_AD_ROTATION_LENGTH setting is absent or not an integer.
        mDisplayInterval = MobileLocalNews.getSettingRetriever()
                .getSettingForKey("MLN_AD_ROTATION_LENGTH", RxDataUtils.STRING_AS_INTEGER)
                .or(DEFAULT_ROTATION_LENGTH);

        mAdView = new AdagogoAdapterView(activity);
        wActivity = new WeakReference<>(activity);
        mState = AdapterState.READY;
    }

    @Override
    public Callable<AdResponse> makeAdRequest(final AppAdvisor appAdvisor,
                                              final Map<String, String> advice,
                                              final Location location) {
        Timber.d("makeAdRequest");
        // The Activity is resolved when the request is made; if it is already gone, call() returns
        // NOT_FILLED without fetching.
        final Activity activity = wActivity.get();
        final AdAdvisor advisor = new StaticMlnAdAdvisor(advice, location);

        Callable<AdResponse> callable = new Callable<AdResponse>() {

            @Override
            public AdResponse call() throws Exception {
                AdResponse adResponse = AdResponse.NOT_FILLED;
                try {
                    if (activity != null) {
                        mState = AdapterState.BUSY;

                        // Missing ids become "-1", so only an explicit "0"/"0" pair picks the
                        // front-page banner type.
                        String catId = MoreObjects.firstNonNull(advisor.getAdRequestParams().get("catId"), "-1");
                        String subcatId = MoreObjects.firstNonNull(advisor.getAdRequestParams().get("feedId"), "-1");

                        MlnAdType type;
                        if ("0".equals(catId) && "0".equals(subcatId)) {
                            type = MlnAdType.MOBILE_FRONT_BANNER;
                        } else {
                            type = MlnAdType.RETINA_BANNER;
                        }
                        MlnAdRequestCallable request = new MlnAdRequestCallable(
                                activity,
                                advisor,
                                type,
                                null);
                        // A direct executor runs the request on the calling thread, so get()
                        // returns only after the fetch completes.
                        ListenableFuture<Optional<MlnAd>> future =
                                MoreExecutors.newDirectExecutorService().submit(request);
                        Optional<MlnAd> oAd = future.get();
                        if (oAd.isPresent()) {
                            MlnAd ad = oAd.get();
                            Timber.d("got ad! Campaign:" + ad.getId());
                            mAd = ad;
                            mAdView.setAd(ad);
                            adResponse = AdResponse.FILLED;
                        } else {
                            Timber.d("did not get ad!");
                        }
                    }
                } catch (Exception exception) {
                    Timber.d("Exception in adagogo adapter: " + exception);
                }
                // Set after both fills and failures, so the adapter becomes usable again.
                mState = AdapterState.READY;
                return adResponse;
            }
        };
        return callable;
    }

    @Override
    public void onImpression() {
        Timber.d("onImpression");
        Activity activity = wActivity.get();
        // Needs both a live Activity and a filled ad; otherwise the impression is only logged.
        if (activity != null && mAd != null) {
            mAd.shown(activity);
        }
    }

    @Override
    public String getActiveNetworkName() {
        // Returns the debug id, so the name is "Adagogo-" plus the ad id or "empty".
        return getDebugId();
    }
}
