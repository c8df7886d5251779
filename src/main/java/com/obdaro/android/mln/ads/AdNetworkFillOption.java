/*
 * Maps stored settings to one of four ad fill modes, each tagged with a string code. getFillOption
 * is the entry point: it checks the tester override first, then the DFP_ONLY flag, and otherwise
 * decodes the ad_option_id setting through instance. The enable methods then answer which ad
 * features the chosen mode turns on.
 */
package com.obdaro.android.mln.ads;

import android.content.SharedPreferences;

import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.io.Serializable;

public enum AdNetworkFillOption implements Serializable
{
    ADAGOGO_AND_BFILL("1"),
    ADAGOGO_ONLY("2"),
    NONE("4"),
    DFP_ONLY("5");
    private String value;

    /**
     * Linear search on the code; an unmatched or null value falls back to NONE, so "2" gives
     * ADAGOGO_ONLY while "3" gives NONE.
     */
    public static AdNetworkFillOption instance(String value)
    {
        AdNetworkFillOption option = NONE;
        for(AdNetworkFillOption opt: AdNetworkFillOption.values())
        {
            if(opt.value.equals(value))
            {
                option = opt;
                break;
            }
        }
        return option;
    }
    public static AdNetworkFillOption getFillOption(SharedPreferences prefs, SettingRetriever retriever)
    {
        AdNetworkFillOption fillOption = null;

        // When the override is set, fillOption stays null and the final line turns it into NONE,
        // so ads are off.
        boolean adsDisabledOverride = AdvancedSettingsFragment.getAdDisabledOverride(prefs);
        if(!adsDisabledOverride)
        {
            String adsId = "";
            boolean dfpOnly = retriever.getSettingForKey(
                    "DFP_ONLY",
                    RxDataUtils.STRING_AS_BOOLEAN).or(false);
            // DFP mode still needs an ad unit id; without one it degrades to NONE rather than
            // DFP_ONLY.
            if(dfpOnly)
            {
                String adUnit = retriever.getSettingForKey("DFP_AD_UNIT_ID").orNull();
                if (Strings.isNullOrEmpty(adUnit)) {
                    fillOption = NONE;
                } else {
                    fillOption = DFP_ONLY;
                }
            }
            else
            {
                // A missing setting defaults to NONE's code.
                adsId = retriever.getSettingForKey("ad_option_id").or(NONE.getValue());
                fillOption = instance(adsId);
            }
        }

        return MoreObjects.firstNonNull(fillOption, NONE);
    }
    private AdNetworkFillOption(String value)
    {
        this.value = value;
    }

    public boolean enableBackfillMetrics()
    {
        return equals(ADAGOGO_AND_BFILL);
    }

    public boolean enableBannerAds()
    {
        return !equals(NONE);
    }

    public boolean enableArticleListAds()
    {
        return !equals(NONE);
    }

    public String getValue()
    {
        return this.value;
    }
}
