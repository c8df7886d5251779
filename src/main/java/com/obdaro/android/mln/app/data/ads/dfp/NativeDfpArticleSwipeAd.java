/*
 * Wraps a DFP custom-template native ad for article-swipe placements when it offers an image asset
 * whose URI parses as an HTTP URL. The create factory validates that asset and otherwise logs and
 * returns an absent Optional, so no instance exists without an image. The image is kept as a
 * parsed HttpUrl. Impressions and clicks are forwarded to the template ad, which getNativeAd also
 * hands out.
 */
package com.obdaro.android.mln.app.data.ads.dfp;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.ArticleSwipeNativeAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Set;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class NativeDfpArticleSwipeAd implements ArticleSwipeNativeAd {

  public static final String IMAGE_URL_TAG = "PhoneImage";

  private NativeCustomTemplateAd nativeAd;
  private final HttpUrl imageUrl;

  public static Optional<NativeDfpArticleSwipeAd> create(NativeCustomTemplateAd nativeAd) {
    final Set<String> attrNames = Sets.newHashSet(nativeAd.getAvailableAssetNames());

    Optional<NativeDfpArticleSwipeAd> result = Optional.absent();

    // Only the image asset is required here; no call-to-action text is read.
    if (attrNames.contains(IMAGE_URL_TAG)) {
      final NativeAd.Image image = nativeAd.getImage(IMAGE_URL_TAG);
      final Optional<HttpUrl> imageHttpUrl = getImageHttpUrl(image);

      if (imageHttpUrl.isPresent()) {
        result = Optional.of(new NativeDfpArticleSwipeAd(nativeAd, imageHttpUrl.get()));
      } else {
        Timber.d("Unable to unmarshall call to action desc. or image url");
      }
    } else {
      Timber.d("Required keys missing from key set for ad: %s", attrNames);
    }
    return result;
  }

  private NativeDfpArticleSwipeAd(NativeCustomTemplateAd nativeAd,
                                  HttpUrl parsedImageUrl) {
    this.nativeAd = nativeAd;
    imageUrl = parsedImageUrl;
  }

  @Override
  public HttpUrl getImageUri() {
    return imageUrl;
  }

  @Override
  public void recordImpression(@NonNull Context context) {
    nativeAd.recordImpression();
  }

  @Override
  public void handleClick(@NonNull Context context, @Nullable String clickedComponent) {
    nativeAd.performClick(clickedComponent);
  }

  /**
   * Returns the same template ad object that receives impressions and clicks.
   */
  public NativeCustomTemplateAd getNativeAd() {
    return nativeAd;
  }

  /**
   * Same conversion as in the app-open wrapper: absent when the URI is null or HttpUrl.parse
   * returns null.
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
