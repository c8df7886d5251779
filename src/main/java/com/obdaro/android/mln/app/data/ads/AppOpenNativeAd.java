package com.obdaro.android.mln.app.data.ads;

/**
 * Native ad shown when the app opens; its content can be prefetched.
 */
public interface AppOpenNativeAd extends NativeAd, NativeAd.Prefetchable {
    /**
     * @return The Url to load the ad image from
     */
    String getImageUrl();

    /**
     * @return The text of the button to show to indicate the action of the ad.
     */
    String getCallToAction();
}
