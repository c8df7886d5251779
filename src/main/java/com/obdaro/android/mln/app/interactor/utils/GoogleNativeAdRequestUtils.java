/*
 * Static factories that turn a DFP template, DFP native content or AdMob native content ad request
 * into a lazy Observable. Each one checks its required arguments up front, logs the request and
 * wraps the matching OnSubscribe in Observable.create. No ad is requested until something
 * subscribes, and each subscription runs that OnSubscribe's call again. Bad arguments fail at the
 * factory call rather than inside the stream.
 */
package com.obdaro.android.mln.app.interactor.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obdaro.android.mediation.AppAdvisor;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Map;

import rx.Observable;

import timber.log.Timber;

public class GoogleNativeAdRequestUtils {

    public static Observable<NativeCustomTemplateAd> loadDfpTemplateAd(
            @NonNull Context context,
            @NonNull AppAdvisor appAdvisor,
            @NonNull String adUnit,
            @NonNull String customTemplateId,
            @NonNull String categoryName,
            @NonNull String subcategoryName,
            Map<String, String> advice ) {
        // A null context throws NullPointerException with this message; the category names are not
        // checked here despite their annotations.
        Preconditions.checkNotNull(
                context,
                "Cannot request ad with null context" );
        // Strings.isNullOrEmpty rejects a null or empty ad unit, which throws
        // IllegalArgumentException right away.
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty( adUnit ),
                "Cannot use empty ad unit" );
        // The template id gets the same check, since it is the id handed to forCustomTemplateAd.
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty( customTemplateId ),
                "Cannot use empty custom template id");

        Timber.d( "loading Template Ad for unit id: %s and custom template id %s",
                adUnit,
                customTemplateId );
        // advice is not checked here, but the DfpTemplateAdRequestOnSubscribe constructor rejects
        // a null map, so that case also fails at this call.
        return Observable.create( new DfpTemplateAdRequestOnSubscribe(
                context,
                appAdvisor,
                adUnit,
                customTemplateId,
                categoryName,
                subcategoryName,
                advice
        ) );
    }

    public static Observable<NativeContentAd> loadDfpNativeContentAd(
            @NonNull Context context,
            @NonNull AppAdvisor appAdvisor,
            @NonNull String adUnit,
            @NonNull String categoryName,
            @NonNull String subcategoryName,
            Map<String, String> advice ) {
        Preconditions.checkNotNull(
                context,
                "Cannot request ad with null context" );
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty( adUnit ),
                "Cannot use empty ad unit" );

        Timber.d( "loading Native Content Ad for unit id: %s",
                adUnit );
        // No template id is involved here; the request is built by the DFP content ad subclass.
        return Observable.create( new DfpNativeContentAdRequestOnSubscribe(
                context,
                appAdvisor,
                adUnit,
                categoryName,
                subcategoryName,
                advice
        ) );
    }

    public static Observable<NativeContentAd> loadAdmobContentAd(
            @NonNull Context context,
            @NonNull AppAdvisor appAdvisor,
            @NonNull String adUnit,
            @NonNull String categoryName,
            @NonNull String subcategoryName,
            Map<String, String> advice ) {
        Preconditions.checkNotNull(
                context,
                "Cannot request ad with null context" );
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty( adUnit ),
                "Cannot use empty ad unit" );

        Timber.d( "loading Native Content Ad for unit id: %s",
                adUnit );
        // Same checks as the DFP content factory; only the request class differs, an AdMob
        // AdRequest instead of a publisher request.
        return Observable.create( new AdmobNativeContentAdRequestOnSubscribe(
                context,
                appAdvisor,
                adUnit,
                categoryName,
                subcategoryName,
                advice
        ) );
    }


}
