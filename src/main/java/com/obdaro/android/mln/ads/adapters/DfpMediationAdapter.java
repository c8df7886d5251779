/*
 * Holds two PublisherAdViews for one ad unit, so a shared mediation component can load a new ad
 * into one view while the other stays shown. The requested view gets the listener and the load.
 * activateRequestedAdView promotes it to active, destroys the previous active view and creates a
 * fresh requested view. Targeting stored by attachMediationTargeting is folded into each request
 * by getAdRequest, so it must be called before loadAdRequest. When the A9 setting is on,
 * loadAdRequest first fetches a bid and builds the ad request from the bid's response.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * For GoogleMediationAdapter to work, it needs to know how configuration based
 * on the currently requested mediation id needs to be applied to the underlying
 * centralized class. By using this adapter (which acts as a configuration
 * wrapper), it allows dfp to get the behavior it needs.
 *
 */
public class DfpMediationAdapter implements GoogleMediationAdapter.GmAdAdapter {
    /**
     * View that the next load goes into; every activation replaces it with a new instance.
     */
    private PublisherAdView requestedAdView = null;
    /**
     * View promoted from requestedAdView; it stays null until the second activation.
     */
    private PublisherAdView activeAdView = null;
    private MediatorId mMediatorId;
    private AdSize mAdSize;
    private Activity mActivity;
    private List<NetworkExtras> networkExtras;
    private Optional<String> contentUrl = Optional.absent();
    private Location location;
    private PublisherAdRequest mAdRequest;
    private boolean a9Enabled;
    /**
     * A9 slot id; set only when A9 is enabled, otherwise null.
     */
    private final String a9SlotUuid;
    private DTBAdRequest loader;

    public DfpMediationAdapter(Activity activity, MediatorId mediatorId, AdSize adSize) {
        this.mActivity = activity;
        this.mMediatorId = mediatorId;
        this.mAdSize = adSize;
        // Must run after the three fields above are set, because activation builds the view from
        // them. Both views are still null here, so this call only creates the requested view.
        activateRequestedAdView();

        AdModule adModule = MobileLocalNews.getAdModule();
        a9Enabled = adModule.isAmazonA9Enabled();
        if (a9Enabled) {
            // The slot is looked up for RETINA_BANNER whatever mAdSize is.
            a9SlotUuid = adModule.getA9SlotUuid(MlnAdType.RETINA_BANNER);
        } else {
            a9SlotUuid = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activateRequestedAdView() {
        // Trace: after the constructor, requested=A and active=null; the next activation gives
        // active=A, requested=B; the one after that destroys A and gives active=B, requested=C.
        if (activeAdView != null) {
            activeAdView.destroy();
        }

        // Null only on the constructor's call, in which case active keeps its value.
        if (requestedAdView != null) {
            activeAdView = requestedAdView;
        }

        requestedAdView = new PublisherAdView(mActivity);
        requestedAdView.setAdUnitId(mMediatorId.getValue());
        requestedAdView.setAdSizes(mAdSize);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachMediationTargeting(AppAdvisor appAdvisor,
            Map<String, String> advice, Location location) {
        // Replaces any earlier targeting rather than merging with it. advice must be non-null here
        // because getMediationExtras iterates its entries.
        networkExtras = GoogleAdRequestUtils.getMediationExtras(appAdvisor,
                advice);
        contentUrl = Optional.fromNullable(GoogleAdRequestUtils
                .getContentUrlFromAdvice(advice));
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    private PublisherAdRequest getAdRequest(PublisherAdRequest.Builder builder) {
        // An AdMobExtras bundle is flattened into custom targeting. A String becomes one value,
        // and a non-empty List whose first element is a String becomes a multi-value key. Other
        // values, including empty lists, are dropped. Every other extra, such as
        // CustomEventExtras, is attached as network extras unchanged.
        for (NetworkExtras extra : networkExtras) {
            if (extra instanceof AdMobExtras) {
                Bundle bundle = ((AdMobExtras) extra).getExtras();
                Set<String> bundleKeySet = bundle.keySet();
                for (String k : bundleKeySet) {
                    Object obj = bundle.get(k);
                    if (obj instanceof String) {
                        builder.addCustomTargeting(k, (String) obj);
                    } else if (obj instanceof List
                            && !((List) obj).isEmpty()
                            && ((List) obj).get(0) instanceof String) {
                        List<String> vals = (List<String>) obj;
                        builder.addCustomTargeting(k, vals);
                    }
                }
            } else {
                builder.addNetworkExtras(extra);
            }
        }

        if (location != null) {
            builder.setLocation(location);
        }

        if (contentUrl.isPresent()) {
            builder.setContentUrl(contentUrl.get());
        }

        return builder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getActiveAdView() {
        return activeAdView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getRequestedAdView() {
        return requestedAdView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdListener(AdListener adListener) {
        Preconditions.checkOnMainThread();
        // Only the current requested view gets the listener; a view made by a later activation has
        // none until this is called again.
        requestedAdView.setAdListener(adListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadAdRequest() {
        if (a9Enabled) {
            Timber.d("Making A9 pre-request");
            // With A9 on but no slot id, neither the bid request nor the ad request is sent.
            if (!Strings.isNullOrEmpty(a9SlotUuid)) {
                // Fetch APS bid for DFP
                loader = new DTBAdRequest(requestedAdView.getContext());
                // The bid size comes from the requested view, so it matches mAdSize.
                loader.setSizes(new DTBAdSize(requestedAdView.getAdSize().getWidth(),
                        requestedAdView.getAdSize().getHeight(),
                        a9SlotUuid));
                // Both callbacks end in the same load, so a failed bid still produces a plain
                // request. The callbacks run later and read requestedAdView at that point, so
                // after an activation in between the ad goes into the newer view.
                loader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        Timber.d("A9 Pre-request returned error: %s", adError.getMessage());
                        Timber.d("Making standard DFP request");
                        mAdRequest = getAdRequest(new PublisherAdRequest.Builder());

                        // Load Google Ad
                        requestedAdView.loadAd(mAdRequest);
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        Timber.d("A9 Pre-request returned response: %s", dtbAdResponse.getBidId());
                        Timber.d("Making A9-targeted DFP request");

                        // Starts from a builder that already carries the bid's targeting;
                        // getAdRequest then adds the mediation targeting on top.
                        PublisherAdRequest.Builder adRequestBuilder = DTBAdUtil.INSTANCE
                                .createPublisherAdRequestBuilder(dtbAdResponse);
                        mAdRequest = getAdRequest(adRequestBuilder);

                        // Load Google Ad
                        requestedAdView.loadAd(mAdRequest);
                    }
                });
            }
        } else {
            mAdRequest = getAdRequest(new PublisherAdRequest.Builder());

            // Load Google Ad
            requestedAdView.loadAd(mAdRequest);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Only the requested view is resumed or paused here.
        requestedAdView.resume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        requestedAdView.pause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // activeAdView is null until the second activation; requestedAdView is set from the
        // constructor onward.
        if (activeAdView != null) {
            activeAdView.destroy();
        }
        requestedAdView.destroy();
    }
}
