package com.obdaro.android.mln.application;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewStub;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.views.MediatedBannerView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.mediation.BlueprintFactory;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.data.ads.NativeAdListener;
import com.obdaro.android.mln.app.fragment.NativedAppOpenAdDialogFragment;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.internal.BannerAdRotationEvent;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public abstract class AdExpirableActivity extends ExpirableActivity implements
        AdAdvisor,
        MediatedBannerView.OnBannerAdRotationListener,
        NativeAdListener {

    private AdModule adModule;
    protected MediatedBannerView mAdView;
    private WeakReference<NativedAppOpenAdDialogFragment> nativeAdDialog = new WeakReference<>(null);
    private AdNetworkFillOption mAdOption = null;
    private boolean mPrepared = false;

    /**
     * Check if the {@link #preparedForAds()} method has been called.
     *
     * @return true if prepared, false if not
     */
    protected final boolean areAdsPrepared() {
        return mPrepared;
    }

    @NonNull
    protected AdNetworkFillOption getAdNetworkFillOption() {
        if (mAdOption == null) {
            throw new IllegalStateException("Cannot call for ad fill option without first completing onCreate");
        }
        return mAdOption;
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        final Map<String, String> advice = new HashMap<>();

        advice.put("catId", getCategoryId());
        advice.put("feedId", getSubcategoryId());

        String catName = getCategoryName();
        if (catName == null) catName = "";
        advice.put("catName", catName);
        String subCatName = getSubcategoryName();
        if (subCatName == null) subCatName = "";
        advice.put("subcatName", subCatName);

        AdModule adModule = getAdModule();
        AdConfiguration adConfiguration = adModule.getAdConfiguration();
        SlotConfiguration slotConfig = getSlotConfigurationForContext(adConfiguration);
        Map<String, String> targeting;
        if (slotConfig != null) {
            targeting = slotConfig.getTargeting();
        } else {
            targeting = ImmutableMap.of();
        }
        advice.putAll(targeting);

        return advice;
    }

    protected abstract
    @Nullable
    SlotConfiguration getSlotConfigurationForContext(@NonNull AdConfiguration adConfig);

    private AdModule getAdModule() {
        return adModule;
    }

    @Override
    public final String getContentTag() {
        return "default";
    }

    @Override
    public final Location getLocation() {
        return MobileLocalNews.getDetectedLocation();
    }

    @Override
    public void onAdRotationWithoutSelection() {
    }

    @Override
    public void onRotationWithSelection(String networkName) {
        final MLNSession session = MLNSession.getExistingInstance(this);
        final Clock clock = session.getClock();
        BannerAdRotationEvent bannerAdRotationEvent = new BannerAdRotationEvent(
                clock.timestamp(),
                networkName,
                true
        );
        session.recordEvent(bannerAdRotationEvent);
    }

    /**
     * Initialize the ads for this activity.
     *
     * @param savedInstanceState passed along to this method from {@link android.app.Activity#onCreate(Bundle)}
     */
    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            if (isExpiring()) {
                Timber.d("onCreate: Expiring session so skiping ad config");
            } else {
                MobileLocalNews.getSharedPreferences(this);
                MobileLocalNews.getSettingRetriever();
                adModule = MobileLocalNews.getAdModule();
                mAdOption = adModule.getAdNetworkFillOption();
                Optional<AppOpenNativeAd> nativeAdOptional = adModule.getAppOpenNativeAd();
                if (nativeAdOptional.isPresent()) {
                    showAppOpenAd(nativeAdOptional.get());
                }
                Timber.d("onCreate: Detecting ad preference for activity: %s", mAdOption);
            }
        }
    }

    private void showAppOpenAd(AppOpenNativeAd nativeAd) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            FragmentManager fragmentManager = getFragmentManager();
            NativedAppOpenAdDialogFragment nativedAppOpenAdDialogFragment
                    = new NativedAppOpenAdDialogFragment();
            nativeAdDialog = new WeakReference<NativedAppOpenAdDialogFragment>(nativedAppOpenAdDialogFragment);
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, nativedAppOpenAdDialogFragment, "openad")
                    .commit();
        } else {
            Timber.d("Vacating app open ad because we have detected we are in landscape mode");
            MobileLocalNews.getAdModule().setAppOpenNativeAd(null);
        }
    }

    @Override
    public void adShown() {
        // no-op
    }

    @Override
    public void adClicked() {
        // no-op
    }

    @Override
    public void adCloseRequested() {
        NativedAppOpenAdDialogFragment nativedAppOpenAdDialogFragment = nativeAdDialog.get();
        if(nativedAppOpenAdDialogFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            try {
                fragmentManager.beginTransaction()
                        .remove(nativedAppOpenAdDialogFragment)
                        .commit();
            } catch (Throwable throwable) {
                Timber.e(throwable, "Unable to remove app open ad");
            }
        }
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    /**
     * Pause the banner ad, should be safe to call {@link #onResume()}
     * in the future to continue showing the ad.
     */
    @CallSuper
    @Override
    protected void onPause() {
        Timber.d("onPause");
        super.onPause();
        if (isExpiring()) {
            Timber.d("onPause: Expiring session so skiping ad config");
        } else if (mAdView != null) {
            mAdView.pause();
            mAdView.setOnAdRotationListener(null); // <-- prevents duplicate ad session events...
            if (mAdView.getVisibility() == View.VISIBLE) {
                Timber.d("onPause: setting to invisible in onPause");
                mAdView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Activity should override this method instead of {@link #onCreate(Bundle)} for doing ad configurations.
     *
     * @param adOption the detected ad fill option
     */
    protected void onPrepareForAdsComplete(AdNetworkFillOption adOption) {
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        // <Ad>
        if (isExpiring()) {
            Timber.d("onResume: Expiring session so skiping ad config");
        } else if (mAdView != null) {
            final MLNSession session = MLNSession.getExistingInstance(this);
            mAdView.setDebugMode(session.inDebugMode());
            mAdView.setOnAdRotationListener(this);
            if (mAdView.getVisibility() == View.INVISIBLE) {
                Timber.d("onResume: setting to visible in onResume");
                mAdView.setVisibility(View.VISIBLE);
            }
            mAdView.resume();
        }
        // </Ad>
    }

    protected void preparedForAds() {
        if (isExpiring()) {
            Timber.d("preparedForAds: Expiring session so skiping ad config");
            return;
        }

        if (mPrepared) {
            Timber.d("preparedForAds: Already prepared session so skiping ad config");
            return;
        }

        if (mAdView == null) {
            if (mAdOption.enableBannerAds()) {
                ViewStub stub = (ViewStub) findViewById(R.id.adStub);
                mAdView = (MediatedBannerView) stub.inflate();
                MLNSession session = MLNSession.getExistingInstance(this);
                mAdView.setDebugMode(session.inDebugMode());
                AdModule adModule = getAdModule();
                AppAdvisor appAdvisor = adModule.getAppAdvisor();
                Blueprint bp = BlueprintFactory.getInstance(mAdOption);
                mAdView.initialize(bp, MediatedAdType.BANNER, this, appAdvisor);
                mAdView.setOnAdRotationListener(this);
                mAdView.start();
                Timber.d("postSetContentView: configured ad view");
            }

            mPrepared = true;
            onPrepareForAdsComplete(mAdOption);
        } else {
            Timber.d("postSetContentView: no ad view to configure");
        }
    }

    /**
     * Wrapper method for safe usage of this activity's on screen ads.
     * <br/>
     * Attempts to set the visibility of the ad view provided by {@link #getBannerAd()} to
     * {@link View#VISIBLE}, but
     * first it calls {@link #onAdVisibilityChanged(View, boolean)} so that
     * a subclass might be able to override the visibility setting in some manner.
     */
    protected void showAd() {
        if (mAdView != null && !onAdVisibilityChanged(mAdView, true)) {
            Timber.d("showAd setting to Visible");
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wrapper method for safe usage of this activity's on screen ads.
     * <br/>
     * Attempts to set the visibility of the ad view provided by {@link #getBannerAd()} to
     * {@link View#GONE}, but
     * first it calls {@link #onAdVisibilityChanged(View, boolean)} so that
     * a subclass might be able to override the visibility setting in some manner.
     */
    protected void hideAd() {
        if (mAdView != null && !onAdVisibilityChanged(mAdView, false)) {
            Timber.d("hideAd setting to Gone");
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Gets the view that displays this activity's banner ad.
     *
     * @return a nullable view for the banner ad.  The return value will be null until this activity has
     * been marked prepared by {@link #preparedForAds()} is called in an onCreate method.  The value
     * will be non-null from that point forward.  This value becomes null again after
     * {@link #onDestroy()}
     */
    @Nullable
    protected View getBannerAd() {
        return mAdView;
    }

    protected boolean onAdVisibilityChanged(View adView, boolean visible) {
        return false;
    }

    @NonNull
    public abstract String getCategoryId();

    @Nullable
    public abstract String getCategoryName();

    @NonNull
    public abstract String getSubcategoryId();

    @Nullable
    public abstract String getSubcategoryName();
}
