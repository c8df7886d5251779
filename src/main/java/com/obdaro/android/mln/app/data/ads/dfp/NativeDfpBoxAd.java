/*
 * Adapts a DFP native content ad into a stream item that can be prefetched. The constructor
 * derives an image URL from the ad's first image, and prefetch loads it through Picasso when it is
 * present. getStreamData wraps the ad in a DfpAdStreamData whose ID is a hash of the headline,
 * body, image URL and layout flag. Impression and click calls do nothing here, and create always
 * returns a present Optional.
 */
package com.obdaro.android.mln.app.data.ads.dfp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.NativeAd;
import com.obdaro.android.mln.app.data.ads.NativeStreamAd;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.squareup.picasso.Picasso;

import java.util.List;

import okhttp3.HttpUrl;

public class NativeDfpBoxAd implements NativeStreamAd, NativeAd.Prefetchable {

  /**
   * goodFastHash(12) gives at least 12 bits and is seeded when the class loads, so the IDs it
   * yields match only within one app process.
   */
  public static final HashFunction HASH_FUNCTION = Hashing.goodFastHash(12);
  private NativeContentAd nativeAd;
  @Nullable
  private final HttpUrl imageUrl;

  public static Optional<NativeDfpBoxAd> create(NativeContentAd nativeAd) {
    return Optional.of(new NativeDfpBoxAd(nativeAd));
  }

  private NativeDfpBoxAd(NativeContentAd nativeAd) {
    this.nativeAd = nativeAd;
    // Present only when the ad has at least one image; see getImageUrl.
    final Optional<String> imageUrl = getImageUrl(nativeAd);
    if (imageUrl.isPresent()) {
      // HttpUrl.parse returns null for text it cannot parse, so imageUrl may be null, which
      // onPrefetchAdContent checks before loading.
      this.imageUrl = HttpUrl.parse(imageUrl.get());
    } else {
      this.imageUrl = HttpUrl.parse("");
    }
  }

  @Override
  public BaseAdStreamData getStreamData(boolean useWideLayout) {
    // Builds a new stream-data object on each call; because the ID hashes useWideLayout too, wide
    // and narrow versions of one ad get different IDs.
    return new DfpAdStreamData(nativeAd, useWideLayout);
  }

  @Override
  public void recordImpression(@NonNull Context context) {
    // no implementation
  }

  @Override
  public void handleClick(@NonNull Context context, @Nullable String clickedComponent) {
    // no implementation
  }

  @Override
  public void onPrefetchAdContent(@NonNull Context context) {
    if (imageUrl != null) {
      Picasso.with().load(imageUrl.toString()).fetch();
    }
  }

  public static Optional<String> getImageUrl(NativeContentAd content) {
    final List<com.google.android.gms.ads.formats.NativeAd.Image> images = content.getImages();
    Optional<String> result = Optional.absent();
    // Only the first image is used; an empty image list gives absent.
    if (!images.isEmpty()) {
      result = Optional.of(images.get(0).getUri().toString());
    }
    return result;
  }

  /**
   * Hashes headline, body, first image URL (empty string when absent) and the wide flag in that
   * order, so two ads with identical content and the same layout share an ID.
   */
  public static String getStableId(NativeContentAd ad, boolean isWide) {
    Preconditions.checkNotNull(ad);
    final HashCode hc = HASH_FUNCTION.newHasher()
            .putString(ad.getHeadline(), Charsets.UTF_8)
            .putString(ad.getBody(), Charsets.UTF_8)
            .putString(getImageUrl(ad).or(""), Charsets.UTF_8)
            .putBoolean(isWide)
            .hash();
    return hc.toString();
  }

  public static class DfpAdStreamData extends BaseAdStreamData {
    private final NativeContentAd ad;

    public DfpAdStreamData(NativeContentAd ad, boolean isWide) {
      // The ID is computed from the constructor argument before the field is set.
      super(getStableId(ad, isWide), isWide);
      this.ad = ad;
    }

    public NativeContentAd getAd() {
      return ad;
    }
  }
}
