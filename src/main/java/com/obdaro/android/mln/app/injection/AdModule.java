/*
 * Builds a holder of ad settings from a remote AdConfiguration plus app settings, and exposes them
 * through getters: the fill mode, the footer backfill flag, the DFP ad unit and template ids, the
 * Amazon A9 slots, an AdManager and an AppAdvisor. The static create method fetches the
 * configuration when the AD_CONFIG_HOST setting exists. It maps each emitted configuration into a
 * new instance, and on the way it starts the A9 SDK and sets Facebook video options. After
 * construction the final fields are fixed. Three native ads (app open, front page box, article
 * swipe) stay mutable, are filled in later through setters and are read back as Optional.
 */
package com.obdaro.android.mln.app.injection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.networks.AdManager;
import com.obdaro.android.mln.ads.networks.DfpAdNetwork;
import com.obdaro.android.mln.ads.networks.FacebookAdNetwork;
import com.obdaro.android.mln.ads.networks.MlnAdNetwork;
import com.obdaro.android.mln.ads.networks.nativo.NativoAdNetwork;
import com.obdaro.android.mln.app.data.ads.ANineConfig;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.data.ads.ArticleSwipeNativeAd;
import com.obdaro.android.mln.app.data.ads.NativeStreamAd;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.facebook.ads.AdSettings;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.OkHttpClient;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class AdModule {

    private final ANineConfig aNineConfig;

    private final AdNetworkFillOption adNetworkFillOption;

    private final Boolean enableFooterBackFill;

    private final AdConfiguration adConfiguration;

    private final AdManager adManager;

    private final AppAdvisor appAdvisor;

    private final Optional<String> dfpAdUnitId;

    private final Map<String, String> dfpCustomTemplateMap;

    private AppOpenNativeAd appOpenNativeAd;

    private NativeStreamAd frontPageBoxNativeAd;

    private ArticleSwipeNativeAd swipeNativeAd;

    private final String adTargettedUuidHash;

    /**
     * Returns an Observable rather than an instance. Without an AD_CONFIG_HOST setting the
     * Observable is empty and completes without emitting, so no AdModule is built. With the
     * setting, each AdConfiguration emitted by AdConfiguration.create yields its own AdModule, and
     * all the setup inside map runs only when that emission arrives.
     */
    public static Observable<AdModule> create(
            final String adTargettedUuidHash,
            final SharedPreferences preferences,
            final SettingRetriever settings,
            final Context context
    ) {
        final Optional<String> adConfigHost = settings.getSettingForKey("AD_CONFIG_HOST");
        final Observable<AdConfiguration> adConfigurationObservable;
        if (adConfigHost.isPresent()) {

            // The HTTP client is built right away, when create is called, not when the returned
            // Observable is subscribed.
            final OkHttpClient network = MobileLocalNews.getInstance(context).buildHttpClient().build();
            adConfigurationObservable = AdConfiguration.create(
                    network,
                    adConfigHost.get(),
                    MobileLocalNews.getAppId()
            );
        } else {
            adConfigurationObservable = Observable.empty();
        }
        return adConfigurationObservable
                .map(new Func1<AdConfiguration, AdModule>() {
                    // The footer backfill flag comes out true only when the fill option is
                    // ADAGOGO_AND_BFILL and ENABLE_FOOTER_BACKFILL parses as true. For example,
                    // fill option NONE with the setting true still yields false, and a missing
                    // setting yields false through or(false).
                    @Override
                    public AdModule call(AdConfiguration adConfiguration) {
                        // Fill option
                        final AdNetworkFillOption fillOption = AdNetworkFillOption.getFillOption(preferences, settings);

                        // Backfill footer
                        final Boolean enableFooterBackFill =
                                fillOption == AdNetworkFillOption.ADAGOGO_AND_BFILL && //Only applies in this mode
                                        settings.getSettingForKey("ENABLE_FOOTER_BACKFILL", RxDataUtils.STRING_AS_BOOLEAN)
                                                .or(false);

                        //DFP Ad Unit UUID
                        final String dfpAdUnitId = settings.getSettingForKey("DFP_AD_UNIT_ID").orNull();

                        //DFP Custom template config
                        final Gson gson = DataUtils.gson();
                        // Starts as an empty map, so a missing DFP_CUSTOM_TEMPLATE_CONFIG leaves
                        // no template ids. When the setting is present it is parsed as a JSON
                        // object of string keys to string values, and getDfpCustomTemplateId later
                        // looks entries up by ad type id.
                        Map<String, String> dfpTemplateIds = ImmutableMap.of();
                        final Optional<String> dfpCustomTemplateMapping = settings.getSettingForKey("DFP_CUSTOM_TEMPLATE_CONFIG");
                        if (dfpCustomTemplateMapping.isPresent()) {
                            final Type type = new TypeToken<Map<String, String>>() {
                            }.getType();
                            dfpTemplateIds = gson.fromJson(dfpCustomTemplateMapping.get(), type);
                        }

                        // Amazon A9 config
                        ANineConfig aNineConfig = ANineConfig.NULL_CONFIG;
                        Optional<String> a9ConfigJsonString = settings.getSettingForKey("A9_CONFIG");
                        if (a9ConfigJsonString.isPresent()) {
                            aNineConfig = gson.fromJson(a9ConfigJsonString.get(), ANineConfig.class);
                            // The A9 SDK is registered only when the parsed config is enabled, has
                            // a non-empty platform UUID and has at least one slot. Otherwise the
                            // parsed config is still kept, so isAmazonA9Enabled reports its flag
                            // even when the SDK was not started here.
                            if (aNineConfig.isEnabled() && !Strings.isNullOrEmpty(aNineConfig.getPlatformUuid()) && aNineConfig.getSlots().size() > 0) {
                                // Init of A9
                                AdRegistration.getInstance(aNineConfig.getPlatformUuid(), context);
                                AdRegistration.useGeoLocation(true);

                                if ("2924".equals("1042")) {
                                    AdRegistration.enableLogging(true);
                                    AdRegistration.enableTesting(true);
                                }
                                Timber.d("Received slot mappings: %s", gson.toJson(aNineConfig.getSlots()));
                            } else {
                                Timber.d("A9 disabled or no adUnits configured");
                            }
                        } else {
                            Timber.d("Skipping A9 SDK start");
                        }

                        // disable video autoplay on the Facebook SDK
                        Timber.d("Configuring Facebook settings (disable autoplay video ads)");
                        // Facebook video autoplay is switched off globally, both in general and on
                        // mobile connections, each time a configuration is mapped.
                        AdSettings.setVideoAutoplay(false);
                        AdSettings.setVideoAutoplayOnMobile(false);


                        // One AppAdvisor instance is shared by the DFP network factory and the
                        // getAppAdvisor getter.
                        final AppAdvisor appAdvisor = AppAdvisor.create(context);

                        final AdManager.Config adManagerConfig = new AdManager.Config();
                        // Whether the AdManager throws on errors follows BuildConfig.TEST_MODE.
                        adManagerConfig.setThrowOnError(BuildConfig.TEST_MODE);

                        // Factories are put into the map owned by the config before
                        // AdManager.create is given that config. The four network types registered
                        // are MLN, DFP, Facebook and Nativo.
                        final Map<NetworkType, AdManager.NetworkFactory> adFactories = adManagerConfig.getFactories();
                        adFactories.put(NetworkType.MLN, new MlnAdNetwork.Factory());
                        adFactories.put(NetworkType.DFP, new DfpAdNetwork.Factory(appAdvisor));
                        adFactories.put(NetworkType.FACEBOOK, FacebookAdNetwork.FACTORY);
                        adFactories.put(NetworkType.NATIVO, NativoAdNetwork.FACTORY);

                        final AdManager adManager = AdManager.create(adConfiguration, adManagerConfig);

                        return new AdModule(
                                fillOption,
                                enableFooterBackFill,
                                dfpAdUnitId,
                                dfpTemplateIds,
                                aNineConfig,
                                adTargettedUuidHash,
                                adConfiguration,
                                adManager,
                                appAdvisor
                        );
                    }
                });
    }

    /**
     * Replaces nulls so these getters never return null: a null template map becomes empty, a null
     * fill option becomes NONE, and a null ad unit id becomes an absent Optional. The other
     * arguments, including enableFooterBackFill and aNineConfig, are stored as given.
     */
    private AdModule(
            final AdNetworkFillOption fillOption,
            final Boolean enableFooterBackFill,
            final String dfpAdUnitId,
            final Map<String, String> dfpCustomTemplateMap,
            ANineConfig aNineConfig,
            String adTargettedUuidHash,
            final AdConfiguration adConfiguration,
            final AdManager adManager,
            final AppAdvisor appAdvisor
    ) {
        this.aNineConfig = aNineConfig;
        this.adTargettedUuidHash = adTargettedUuidHash;
        this.dfpCustomTemplateMap = dfpCustomTemplateMap == null ? ImmutableMap.<String, String>of() : dfpCustomTemplateMap;
        adNetworkFillOption = fillOption == null ? AdNetworkFillOption.NONE : fillOption;
        this.enableFooterBackFill = enableFooterBackFill;
        this.dfpAdUnitId = Optional.fromNullable(dfpAdUnitId);
        this.adConfiguration = adConfiguration;
        this.adManager = adManager;
        this.appAdvisor = appAdvisor;
    }

    /**
     * Absent until setAppOpenNativeAd is called with an ad; setting null makes it absent again.
     */
    public Optional<AppOpenNativeAd> getAppOpenNativeAd() {
        return Optional.fromNullable(appOpenNativeAd);
    }

    public void setAppOpenNativeAd(@Nullable final AppOpenNativeAd ad) {
        appOpenNativeAd = ad;
    }

    public AdNetworkFillOption getAdNetworkFillOption() {
        return adNetworkFillOption;
    }

    public Boolean isFooterBackFilled() {
        return enableFooterBackFill;
    }

    public Optional<String> getDfpAdUnit() {
        return dfpAdUnitId;
    }

    /**
     * Looks the type's id up in the DFP template map. The result is absent when the setting was
     * missing or has no entry for that id.
     */
    public Optional<String> getDfpCustomTemplateId(
            @NonNull final MlnAdType type
    ) {
        final String value = dfpCustomTemplateMap.get(type.getId());
        return Optional.fromNullable(value);
    }

    /**
     * Only MOBILE_OPEN uses a custom template; every other type returns false whatever the
     * template map holds.
     */
    public boolean shouldUseCustomTemplate(
            @NonNull final MlnAdType type
    ) {
        return type.equals(MlnAdType.MOBILE_OPEN);
    }

    /**
     * Same pattern as the app open ad: absent until set, and cleared by setting null.
     */
    public Optional<NativeStreamAd> getFrontPageBoxNativeAd() {
        return Optional.fromNullable(frontPageBoxNativeAd);
    }

    public void setFrontPageBoxNativeAd(final NativeStreamAd frontPageBoxNativeAd) {
        this.frontPageBoxNativeAd = frontPageBoxNativeAd;
    }

    public Optional<ArticleSwipeNativeAd> getArticleSwipeNativeAd() {
        return Optional.fromNullable(swipeNativeAd);
    }

    public void setArticleSwipeNativeAd(final ArticleSwipeNativeAd articleSwipeNativeAd) {
        swipeNativeAd = articleSwipeNativeAd;
    }

    /**
     * Reflects only the config's enabled flag; the platform UUID and slot checks made in create
     * are not repeated here. When A9_CONFIG was missing, the flag comes from NULL_CONFIG.
     */
    public boolean isAmazonA9Enabled() {
        return aNineConfig.isEnabled();
    }

    /**
     * Looks up the slot in the parsed A9 config using the same type id key as the DFP template
     * lookup.
     */
    public String getA9SlotUuid(final MlnAdType type) {
        return aNineConfig.getSlots().get(type.getId());
    }

    @SuppressWarnings("unused")
    public String getAdTargettedUuidHash() {
        return adTargettedUuidHash;
    }

    public AdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public AppAdvisor getAppAdvisor() {
        return appAdvisor;
    }

}
