/*
 * Adapts a Facebook Audience Network native ad into a stream item whose stream data carries the ad
 * and the requested layout. Impression and click calls do nothing in this wrapper.
 */
package com.obdaro.android.mln.app.data.ads.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obdaro.android.mln.app.data.ads.NativeStreamAd;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.facebook.ads.NativeAd;

public class NativeFacebookBoxAd implements NativeStreamAd {

  private final NativeAd nativeAd;

  public NativeFacebookBoxAd(NativeAd nativeAd) {
    this.nativeAd = nativeAd;
  }

  @Override
  public BaseAdStreamData getStreamData(boolean useWideLayout) {
    // A new FacebookAdStreamData is built on each call.
    return new FacebookAdStreamData(nativeAd, useWideLayout);
  }

  @Override
  public void recordImpression(@NonNull Context context) {
    // nothing we can handle this one
  }

  @Override
  public void handleClick(@NonNull Context context, String clickedComponent) {
    // nothing we can handle this one
  }

  public static class FacebookAdStreamData extends BaseAdStreamData {
    private final NativeAd ad;

    public FacebookAdStreamData(NativeAd ad, boolean isWide) {
      // The ID is the Facebook ad's own getId value, so unlike the hashed DFP box-ad ID it does
      // not vary with the wide flag.
      super(ad.getId(), isWide);
      this.ad = ad;
    }

    public NativeAd getAd() {
      return ad;
    }
  }
}
