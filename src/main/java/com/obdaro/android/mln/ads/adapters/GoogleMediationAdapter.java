/*
 * Wraps a mediated banner delegate (GmAdAdapter) as a BannerClientAdapter. initialize reads the ad
 * unit id and rotation length from settings and builds the delegate. makeAdRequest returns a
 * Callable that starts the load on the UI thread and then blocks its own thread on a latch until
 * the delegate's listener reports a fill or a failure, or 10 seconds pass. When a load succeeds
 * and Moat is enabled, a Moat tracker starts on the loaded view; destroy stops it. Impressions can
 * log backfill metrics, using the ad network found in the view hierarchy and the category ids from
 * the last request.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.common.views.ViewUtils;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdResponse;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdapterState;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.backfill.MlnBackfillMetricUtils;
import com.obdaro.android.mln.ads.mediation.MediatorFactory;
import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.moat.MoatTrackerConfig;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.ixdenor.analytics.mobile.nxw.MoatFactory;
import com.ixdenor.analytics.mobile.nxw.WebAdTracker;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

public class GoogleMediationAdapter implements BannerClientAdapter {

    private static final String DEBUG_PREFIX = "Ggl-";
    private static final int DEFAULT_ROTATION_LENGTH = 15;
    /**
     * Moves from UNCONFIGURED to UNINITIALIZED (configure), then READY or BUSY (initialize), then
     * BUSY during a request and READY after it.
     */
    private AdapterState mState = AdapterState.UNCONFIGURED;
    /**
     * Stays null until initialize finds an ad id, so resume, pause, destroy and consumeAdView need
     * a successful initialize first.
     */
    private GmAdAdapter mMediatorAdaptor = null;
    /**
     * Held weakly so the adapter does not keep the Activity alive; a cleared reference makes
     * requests return ERROR and skips metrics.
     */
    private WeakReference<Activity> wActivity = null;
    /**
     * Snapshot of the last request's advice; recordMetric reads catId and feedId from it.
     */
    private ImmutableMap<String, String> mRequestAdviceCopy = ImmutableMap.of();
    private String mAdId = null;
    private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;
    private boolean mRecordMetrics;
    /**
     * Loaded once on the first initialize and reused on later ones.
     */
    private MoatTrackerConfig moatConfig = null;
    private WebAdTracker moatAdTracker;

    @Override
    public void configure() {
        mState = AdapterState.UNINITIALIZED;
    }

    @Override
    public void resume() {
        mMediatorAdaptor.onResume();
    }

    @Override
    public void pause() {
        mMediatorAdaptor.onPause();
    }

    @Override
    public void destroy() {
        if (moatAdTracker != null) {
            moatAdTracker.stopTracking();
            moatAdTracker = null;
        }
        mState = AdapterState.UNCONFIGURED;
        mMediatorAdaptor.onDestroy();
    }

    @Override
    public View consumeAdView() {
        // Promotes the view that was just loaded to the active one, so call this only after a
        // FILLED response.
        mMediatorAdaptor.activateRequestedAdView();
        return mMediatorAdaptor.getActiveAdView();
    }

    @Override
    public String getDebugId() {
        StringBuffer tag = new StringBuffer(DEBUG_PREFIX);
        String adIdToShow = MoreObjects.firstNonNull(mAdId, "NoID");
        String networkName = getActiveNetworkName() + "-";
        tag.append(networkName);
        // Caps the tag at 40 characters, for example a 6-letter network name gives "-" plus 6 = 7
        // chars, so idLen = 40 - 4 - 7 = 29 characters of the id.
        int idLen = 40 - DEBUG_PREFIX.length() - networkName.length();
        adIdToShow = adIdToShow.replace("ca-app-pub", "");
        if (adIdToShow.length() > idLen) {
            tag.append(adIdToShow.substring(0, idLen));
        } else {
            tag.append(adIdToShow);
        }
        return tag.toString();
    }

    @Override
    public String getActiveNetworkName() {
        View mediatedView = mMediatorAdaptor.getActiveAdView();
        // Stays empty when the active view is not a ViewGroup or no known network matches its view
        // classes.
        String result = "";
        if (mediatedView instanceof ViewGroup) {
            ViewGroup adGrp = (ViewGroup) mediatedView;
            ImmutableSetMultimap<String, View> candidateViewClassesMap = ViewUtils.getViewHeirarchySnapshot(adGrp);
            AdNetworkType network = AdNetworkType.getAdNetworkTypeFromView(candidateViewClassesMap);
            if (network != null) {
                result = network.toString();
            }
        }
        return result;
    }

    @Override
    public String getDescription() {
        return "Google Mediation Adapter";
    }

    @Override
    public int getDisplayInterval() {
        return mDisplayInterval;
    }

    @Override
    public AdapterState getState() {
        return mState;
    }

    @Override
    public void initialize(Activity activity) {
        Preconditions.checkNotNull(activity);
        SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        AdNetworkFillOption adOpt = AdNetworkFillOption.getFillOption(prefs, settings);
        // The DFP_ONLY fill option uses the DFP unit id; every other option uses the banner
        // mediation id.
        if (AdNetworkFillOption.DFP_ONLY.equals(adOpt)) {
            mAdId = settings.getSettingForKey("DFP_AD_UNIT_ID").orNull();
        } else {
            mAdId = settings.getSettingForKey("BANNER_MEDIATION_ID_ANDROID").orNull();
        }
        Timber.i("App Ad Id is " + mAdId);

        final Optional<String> overrideAdId = AdvancedSettingsFragment.getOverrideAdId(prefs);
        // A debug override from the advanced settings replaces whichever id was chosen above.
        if (overrideAdId.isPresent()) {
            Timber.i(String.format("Overriding App Ad Id %s with debug Ad Id %s", mAdId, overrideAdId));
            mAdId = overrideAdId.get();
        }

        // Reads the setting as an integer; if it is absent, the interval falls back to 15.
        mDisplayInterval = settings.getSettingForKey("BACKFILL_ROTATION_LENGTH", RxDataUtils.STRING_AS_INTEGER)
                .or(DEFAULT_ROTATION_LENGTH);
        mRecordMetrics = adOpt.enableBackfillMetrics();

        wActivity = new WeakReference<>(activity);

        // Without an id no mediator is built, and BUSY keeps this adapter from being treated as
        // ready.
        if (mAdId == null) {
            mState = AdapterState.BUSY;
        } else {
            MediatorId mediId = new MediatorId(mAdId);
            mMediatorAdaptor = MediatorFactory.getMediatorForId(activity, mediId, AdSize.BANNER);
            mState = AdapterState.READY;
        }
        if (moatConfig == null) {
            moatConfig = MoatTrackerConfig.getConfig(activity);
        }
    }

    @Override
    public Callable<AdResponse> makeAdRequest(final AppAdvisor appAdvisor, final Map<String, String> advice,
                                              final Location location) {
        Preconditions.checkNotNull(advice);
        // Marked BUSY as soon as the request is made, not when the Callable runs; call() sets
        // READY again after waiting.
        mState = AdapterState.BUSY;
        mRequestAdviceCopy = ImmutableMap.copyOf(advice);
        Callable<AdResponse> callable = new Callable<AdResponse>() {

            @Override
            public AdResponse call() throws Exception {
                final Activity activity = wActivity.get();
                if (activity == null) {
                    return AdResponse.ERROR;
                }
                // Copied again here because mRequestAdviceCopy can be replaced by a later
                // makeAdRequest before this Callable runs.
                final Map<String, String> requestAdvice = ImmutableMap.copyOf(mRequestAdviceCopy);
                mMediatorAdaptor.attachMediationTargeting(appAdvisor, requestAdvice, location);
                // A count of one lets the first of onAdLoaded or onAdFailedToLoad release the
                // waiting thread.
                final CountDownLatch latch = new CountDownLatch(1);
                // Starts as NOT_FILLED, so a timeout with no callback reports NOT_FILLED.
                final AtomicReference<AdResponse> requestResponse = new AtomicReference<>(AdResponse.NOT_FILLED);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
                        mMediatorAdaptor.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                Timber.d("failed to receive ad:" + errorCode);
                                requestResponse.set(AdResponse.NOT_FILLED);
                                latch.countDown();
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                recordClick();
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                if (moatConfig.isEnabled()) {
                                    // Any earlier tracker is stopped first so that only one
                                    // tracker watches a view at a time.
                                    if (moatAdTracker != null) {
                                        moatAdTracker.stopTracking();
                                        moatAdTracker = null;
                                    }
                                    moatAdTracker = MoatFactory.create().createWebAdTracker(
                                            (PublisherAdView) mMediatorAdaptor.getRequestedAdView());
                                    moatAdTracker.startTracking();
                                }
                                Timber.d("received ad");
                                requestResponse.set(AdResponse.FILLED);
                                latch.countDown();
                            }
                        });
                        mMediatorAdaptor.loadAdRequest();
                    }
                };
                activity.runOnUiThread(r);
                try {
                    // await returns false on timeout without throwing; only an interruption
                    // reaches the catch and turns the result into ERROR.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Timber.d(e, "request timedout waiting for loadAdRequest");
                    requestResponse.set(AdResponse.ERROR);
                }
                mState = AdapterState.READY;
                return MoreObjects.firstNonNull(requestResponse.get(), AdResponse.NOT_FILLED);
            }
        };
        return callable;
    }

    @Override
    public void onImpression() {
        if (mRecordMetrics) {
            Timber.d("onImpression");
            recordMetric(false);
        }
    }

    private void recordClick() {
        if (mRecordMetrics) {
            Timber.d("recordClick");
            recordMetric(true);
        }
    }

    /**
     * A metric is sent only for impressions (wasClicked false) when the active view's network can
     * be identified; clicks reach here but log nothing.
     */
    private void recordMetric(boolean wasClicked) {
        Activity activity = wActivity.get();
        if (activity != null) {
            String catId = MoreObjects.firstNonNull(mRequestAdviceCopy.get("catId"), "-1");
            String subcatId = MoreObjects.firstNonNull(mRequestAdviceCopy.get("feedId"), "-1");
            // Both ids must be "0" for the front page, for example catId "0" and feedId "12" gives
            // RETINA_BANNER.
            boolean isFrontPage = "0".equals(catId) && "0".equals(subcatId);
            MlnAdType type = isFrontPage ? MlnAdType.MOBILE_FRONT_BANNER : MlnAdType.RETINA_BANNER;
            View view = mMediatorAdaptor.getActiveAdView();
            if (view instanceof ViewGroup) {
                ViewGroup adGrp = (ViewGroup) view;
                ImmutableSetMultimap<String, View> candidateViewClassesMap = ViewUtils.getViewHeirarchySnapshot(adGrp);
                AdNetworkType network = AdNetworkType.getAdNetworkTypeFromView(candidateViewClassesMap);
                if (network != null && !wasClicked) {
                    Timber.d("Received impression for %s ad. Sending metric.", network);
                    MlnBackfillMetricUtils
                            .logBackfillImpression(adGrp.getContext(), network, type, catId, subcatId);
                }
            }
        }
     }

    /**
     * The delegate keeps a requested view, which a load fills, and an active view, which is shown;
     * activateRequestedAdView moves the requested view into the active slot.
     */
    public interface GmAdAdapter {
        void attachMediationTargeting(AppAdvisor appAdvisor, Map<String, String> advice, Location location);

        void loadAdRequest();

        void onResume();

        void onPause();

        void onDestroy();

        View getActiveAdView();

        void setAdListener(AdListener adListener);

        void activateRequestedAdView();

        View getRequestedAdView();
    }

}
