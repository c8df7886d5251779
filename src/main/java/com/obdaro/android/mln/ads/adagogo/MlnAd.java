package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.adagogo.creatives.Creative;

import java.io.Serializable;

public interface MlnAd extends Serializable
{
    String getAdTypeId();

    String getCatId();

    /**
     * The url that this ad will be directed to OR NULL if there is none for this
     * ad type
     */
    @Nullable
    String getClickTargetUrl();

    /**
     * Get the necessary intent required to launch this ad.
     * @param currentContext The current context from which to get the click intent
     * @param suggestedLaunchUrl The suggested click url to associate with the click intent
     * @return The MlnLaunch intent for this ad.
     */
    Intent getClickIntent(Context currentContext, String suggestedLaunchUrl);

    /**
     * The company that this ad is for
     */
    String getCompany();

    /**
     * The unique identifer for this ad
     */
    String getId();

    String getSubcatId();

    /**
     * The type of ad that this is
     */
    MlnAdType getType();

    boolean isNational();

    /**
     * The description to place on the call to action button for this ad
     */
    String getCallToActionDescription();

    /**
     * Notify the ad that it has been shown. This triggers sending metrics for the ad impression
     * @param currentContext The current context from which this ad is being shown
     */
    void shown(Context currentContext);

    /**
     * The creative associated with this ad
     */
    Creative getCreative();

    /**
     * The image url associated with this ad
     */
    String getImageUrl();
}
