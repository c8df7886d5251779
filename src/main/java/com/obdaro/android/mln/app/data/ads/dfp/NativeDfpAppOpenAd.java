/*
 * Wraps a DFP custom-template native ad as an app-open ad, but only when it carries both a
 * call-to-action text asset and an image asset whose URI parses as an HTTP URL. The static create
 * factory checks the template's asset names and reads both assets. If either is missing or
 * unusable, it logs why and returns an absent Optional instead of throwing, so the private
 * constructor only ever receives validated values. Impressions and clicks pass straight to the
 * wrapped template ad, and prefetch warms Picasso's cache with the stored image URL.
 */
package com.obdaro.android.mln.app.data.ads.dfp;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.squareup.picasso.Picasso;

import java.util.Set;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class NativeDfpAppOpenAd implements AppOpenNativeAd {

    /**
     * Asset names looked up in the template; create requires both to be present.
     */
    public static final String CALL_TO_ACTION_DESC_TAG = "CallToAction";
    public static final String IMAGE_URL_TAG = "PhoneImage";

    private NativeCustomTemplateAd nativeAd;
    private final String callToActionDesc;
    private final String imageUrl;

    public static Optional<NativeDfpAppOpenAd> create(NativeCustomTemplateAd nativeAd) {
        // Copied into a set so both membership checks are simple lookups; the same set is logged
        // when a key is missing.
        final Set<String> attrNames = Sets.newHashSet(nativeAd.getAvailableAssetNames());

        Optional<NativeDfpAppOpenAd> result = Optional.absent();

        if (attrNames.contains(CALL_TO_ACTION_DESC_TAG) && attrNames.contains(IMAGE_URL_TAG)) {
            // The cast assumes the text asset is a String; a null or empty value is rejected
            // below.
            final String callToActionDesc = (String) nativeAd.getText(CALL_TO_ACTION_DESC_TAG);
            final NativeAd.Image image = nativeAd.getImage(IMAGE_URL_TAG);
            final Optional<HttpUrl> imageHttpUrl = getImageHttpUrl(image);

            if (Strings.isNullOrEmpty(callToActionDesc) || !imageHttpUrl.isPresent()) {
                Timber.d("Unable to unmarshall call to action desc. or image url");
            } else {
                // The image URL is stored as HttpUrl.toString, the normalized form, not the raw
                // URI text.
                result = Optional.of(new NativeDfpAppOpenAd(nativeAd,
                        callToActionDesc,
                        imageHttpUrl.get().toString()));
            }
        } else {
            Timber.d("Required keys missing from key set for ad: %s", attrNames);
        }
        return result;
    }

    private NativeDfpAppOpenAd(NativeCustomTemplateAd nativeAd,
                               String callToActionDesc,
                               String parsedImageUrl) {
        this.nativeAd = nativeAd;
        this.callToActionDesc = callToActionDesc;
        this.imageUrl = parsedImageUrl;
    }

    @Override
    public String getCallToAction() {
        return callToActionDesc;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void recordImpression(@NonNull Context context) {
        nativeAd.recordImpression();
    }

    @Override
    public void handleClick(@NonNull Context context, @Nullable String clickedComponent) {
        // clickedComponent names the tapped asset and may be null; it is passed on unchanged.
        nativeAd.performClick(clickedComponent);
    }

    @Override
    public void onPrefetchAdContent(@NonNull Context context) {
        Picasso.with().load(imageUrl).fetch();
    }

    /**
     * Yields absent when the image has no URI or when HttpUrl.parse returns null, which it does
     * for text that is not an http or https URL.
     */
    private static Optional<HttpUrl> getImageHttpUrl(NativeAd.Image image) {
        Optional<HttpUrl> result = Optional.absent();
        final Uri imageUri = image.getUri();
        if (imageUri != null) {
            final HttpUrl parsedImageUrl = HttpUrl.parse(imageUri.toString());

            if (parsedImageUrl != null) {
                result = Optional.of(parsedImageUrl);
            }
        }
        return result;
    }
}
