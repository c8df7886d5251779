/*
 * Creates the banner mediation adapter for an activity. It reads the shared preferences and
 * settings, looks up the fill option, and then builds a DfpMediationAdapter for the given
 * MediatorId and AdSize.
 */
package com.obdaro.android.mln.ads.mediation;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adapters.DfpMediationAdapter;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.SettingRetriever;
import com.google.android.gms.ads.AdSize;

import timber.log.Timber;

public class MediatorFactory {
    /**
     * Never returns null: each call returns a new DfpMediationAdapter instance.
     */
    public static GoogleMediationAdapter.GmAdAdapter getMediatorForId(Activity context,
                                                                      MediatorId id,
                                                                      AdSize adSize) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        AdNetworkFillOption.getFillOption(prefs, settings);
        GoogleMediationAdapter.GmAdAdapter result = null;
        // always uses the dfp adapter, regardless of fill option
        Timber.d("Creating mediation adapter for DFP");
        result = new DfpMediationAdapter(context, id, adSize);
        return result;
    }
}
