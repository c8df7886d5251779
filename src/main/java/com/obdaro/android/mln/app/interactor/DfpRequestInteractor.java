/*
 * Requests one Google DFP native ad, either a content ad or a custom template ad, for a category
 * and subcategory, and returns it synchronously as an Optional. Impl holds the Android Context
 * weakly, along with the AppAdvisor, the ad unit and an optional SlotConfiguration whose targeting
 * map is passed with each request. Both load methods build that targeting map, get an Observable
 * from GoogleNativeAdRequestUtils, and block the calling thread until the first ad arrives or the
 * stream ends.
 */
package com.obdaro.android.mln.app.interactor;

import android.content.Context;

import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.app.interactor.utils.GoogleNativeAdRequestUtils;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.Map;

import rx.Observable;

public interface DfpRequestInteractor {
    Optional<NativeContentAd> loadNativeContentAd(
            String category,
            String subcategory
    );

    Optional<NativeCustomTemplateAd> loadTemplateAd(
            String templateId,
            String category,
            String subcategory
    );

    class Impl implements DfpRequestInteractor {

        /**
         * Starts as an empty reference and is replaced in the constructor. Holding the Context
         * weakly means Impl does not keep it alive; once it is collected, every request fails.
         */
        WeakReference<Context> contextWeakReference = new WeakReference<Context>(null);

        private final AppAdvisor advisor;
        final String adUnit;
        private final SlotConfiguration configuration;


        public Impl(
                Context context,
                AppAdvisor advisor,
                String adUnit,
                SlotConfiguration configuration
        ) {
            this.contextWeakReference = new WeakReference<>(context);
            // advisor must be non-null, or Preconditions throws NullPointerException here; adUnit
            // and configuration are not checked.
            this.advisor = Preconditions.checkNotNull(advisor);
            this.adUnit = adUnit;
            this.configuration = configuration;
        }

        @Override
        public Optional<NativeCustomTemplateAd> loadTemplateAd(
                final String templateId,
                final String category,
                final String subcategory
        ) {
            final Map<String, String> targetingMap = getTargetingMap(configuration);
            final Observable<NativeCustomTemplateAd> adObservable = requestAd(templateId, category, subcategory, targetingMap);
            // Blocks until the first ad or completion, and an empty stream gives absent. An error,
            // such as the null-context IllegalStateException from requestAd, is rethrown by the
            // blocking call rather than turned into absent.
            final NativeCustomTemplateAd firstAd = adObservable.toBlocking().firstOrDefault(null);
            return Optional.fromNullable(firstAd);
        }

        @Override
        public Optional<NativeContentAd> loadNativeContentAd(
                final String category,
                final String subcategory
        ) {
            final Map<String, String> targetingMap = getTargetingMap(configuration);
            // Same blocking path as loadTemplateAd, without a template id.
            final Observable<NativeContentAd> adObservable = requestAd(category, subcategory, targetingMap);
            final NativeContentAd firstAd = adObservable.toBlocking().firstOrDefault(null);
            return Optional.fromNullable(firstAd);
        }

        private Observable<NativeCustomTemplateAd> requestAd(
                final String templateId,
                final String category,
                final String subcategory,
                final Map<String, String> advice
        ) {
            // The Context is read once per request. If it has been collected, the result is an
            // error Observable and no call is made into GoogleNativeAdRequestUtils.
            final Context context = contextWeakReference.get();
            return context != null ?
                    GoogleNativeAdRequestUtils.loadDfpTemplateAd(
                            context,
                            advisor,
                            adUnit,
                            templateId,
                            category,
                            subcategory,
                            advice
                    ) :
                    Observable.<NativeCustomTemplateAd>error(new IllegalStateException("Cannot request ad with null context"));
        }

        private Observable<NativeContentAd> requestAd(
                final String category,
                final String subcategory,
                final Map<String, String> advice
        ) {
            final Context context = contextWeakReference.get();
            return context != null ?
                    GoogleNativeAdRequestUtils.loadDfpNativeContentAd(
                            context,
                            advisor,
                            adUnit,
                            category,
                            subcategory,
                            advice
                    ) :
                    Observable.<NativeContentAd>error(new IllegalStateException("Cannot request ad with null context"));
        }

        private Map<String, String> getTargetingMap(SlotConfiguration configuration) {
            // A null configuration gives an empty targeting map, so requests still go out, just
            // without targeting. The null check reads the field while the value comes from the
            // parameter; both callers pass the field, so the two agree.
            return this.configuration != null ? configuration.getTargeting() : ImmutableMap.<String, String>of();
        }
    }

}
