/*
 * Plays the same role as the AdMob variant, but makeAdRequestWithLoader builds a
 * PublisherAdRequest instead of an AdRequest, and getAdTypeDescription returns this class's own
 * label. The constructor passes all arguments to GoogleNativeContentAdRequestOnSubscribe
 * unchanged.
 */
package com.obdaro.android.mln.app.interactor.utils;

import android.content.Context;

import com.obdaro.android.mediation.AppAdvisor;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.List;
import java.util.Map;

public class DfpNativeContentAdRequestOnSubscribe extends GoogleNativeContentAdRequestOnSubscribe {


    /**
     * Label returned by getAdTypeDescription to tell DFP requests apart from AdMob ones.
     */
    public static final String DESC = "DFP Native Content Ad";

    public DfpNativeContentAdRequestOnSubscribe( Context context,
                                                 AppAdvisor appAdvisor,
                                                 String appAdUnit,
                                                 String categoryName,
                                                 String subcategoryName,
                                                 Map<String, String> requestAdvice ) {
        super( context, appAdvisor, appAdUnit,
                categoryName, subcategoryName, requestAdvice );
    }

    @Override
    protected void makeAdRequestWithLoader( AdLoader loader, List<NetworkExtras> mediationExtras ) {
        // Each mediation extra is added to the publisher request before the loader is started
        // once; with an empty list the request carries no network extras.
        final PublisherAdRequest.Builder requestBld = new PublisherAdRequest.Builder();
        for( NetworkExtras extras : mediationExtras ) {
            requestBld.addNetworkExtras( extras );
        }

        loader.loadAd(requestBld.build());
    }

    @Override
    protected String getAdTypeDescription() {
        return DESC;
    }
}
