/*
 * Extends the base adapter contract with the ad view, impression, debug and display-interval calls
 * a banner host uses.
 */
package com.obdaro.android.mediation.adapters;

import android.view.View;

public interface BannerClientAdapter extends BaseClientAdapter {

    public View consumeAdView();

    public void onImpression();

    public String getActiveNetworkName();

    public String getDebugId();

    public int getDisplayInterval();
}
