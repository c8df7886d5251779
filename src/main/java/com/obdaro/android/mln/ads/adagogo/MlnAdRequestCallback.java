/*
 * Receives the outcome of an ad request: one ad, or none.
 */
package com.obdaro.android.mln.ads.adagogo;

public interface MlnAdRequestCallback {
    public void onAdsReceived(MlnAd ad);

    public void onNoAdsReceived();
}
