/*
 * Holds one parsed ad's fields, all final except a flag that limits impression logging. Instances
 * come from the nested Builder, whose build passes every value to the constructor that enforces
 * the required ones. Clicks are routed through LauncherActivity via getClickIntent, and shown
 * reports the impression through MlnAdMetricServiceUtils. Because MlnAd is Serializable, the whole
 * object, flag included, travels inside intent extras.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.adagogo.creatives.Creative;
import com.google.common.base.Preconditions;

public class MlnAdImpl implements MlnAd
{
    /**
     * An explicit serial version stops Java from computing the stream class id from the class
     * shape.
     */
    private static final long serialVersionUID = 8636532572758319811L;
    private final String id;
    private final String company;
    private final MlnAdType type;
    private final String adTypeId;
    private final String clickTargetUrl;
    private final String catId;
    private final String subcatId;
    private final boolean national;
    private final String callToActionDescription;
    private final Creative creative;
    private final String imageUrl;
    /**
     * Neither final nor transient: it is set after construction and is serialized with the ad, so
     * a copy made after shown keeps the flag set.
     */
    private boolean impressionSent = false;
    public MlnAdImpl(String id, String company, MlnAdType type, String adTypeId,
                     String clickTargetUrl, String catId, String subcatId,
                     boolean national, String callToActionDescription, Creative creative, String imageUrl)
    {
        // Six fields are required; click URL, call-to-action text, creative and image URL may be
        // null.
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(company);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(adTypeId);
        Preconditions.checkNotNull(catId);
        Preconditions.checkNotNull(subcatId);

        this.id = id;
        this.company = company;
        this.type = type;
        this.adTypeId = adTypeId;
        this.clickTargetUrl = clickTargetUrl;
        this.catId = catId;
        this.subcatId = subcatId;
        this.national = national;
        this.callToActionDescription = callToActionDescription;
        this.creative = creative;
        this.imageUrl = imageUrl;
    }

    @Override
    public String getAdTypeId()
    {
        return adTypeId;
    }

    @Override
    public String getCatId()
    {
        return catId;
    }

    @Override
    @Nullable
    public String getClickTargetUrl()
    {
        return clickTargetUrl;
    }

    /**
     * Get the necessary intent required to launch this ad.
     *
     * @param currentContext     The current context from which to get the click intent
     * @param suggestedLaunchUrl The suggested click url to associate with the click intent
     * @return The MlnLaunch intent for this ad.
     */
    @Override
    public Intent getClickIntent(Context currentContext, String suggestedLaunchUrl)
    {
        // Clicks pass through LauncherActivity, which logs the click before opening the ad's URL
        // or, failing that, suggestedLaunchUrl.
        return LauncherActivity.newIntent(currentContext, this, suggestedLaunchUrl);
    }

    @Override
    public String getCompany()
    {
        return company;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getSubcatId()
    {
        return subcatId;
    }

    @Override
    public MlnAdType getType()
    {
        return type;
    }

    @Override
    public boolean isNational()
    {
        return national;
    }

    @Override
    public String getCallToActionDescription()
    {
        return callToActionDescription;
    }

    @Override
    public void shown(Context currentContext)
    {
        // Sends at most one impression per instance; later calls return without logging.
        if(!impressionSent)
        {
            MlnAdMetricServiceUtils.logAdagogoImpression(currentContext, this);
            // The flag is set once the task is handed off, not once the metric is sent, so a
            // failed send is not tried again.
            impressionSent = true;
        }
    }

    @Override
    public Creative getCreative() {
        return creative;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Mutable collector for the eleven constructor arguments; unset references stay null and
     * national stays false, so build fails in the constructor if a required field was never given.
     */
    public static class Builder
    {
        private String id;
        private String company;
        private MlnAdType type;
        private String adTypeId;
        private String clickTargetUrl;
        private String catId;
        private String subcatId;
        private boolean national;
        private String callToActionDescription;
        private Creative creative;
        private String imageUrl;

        public Builder id(String id)
        {
            this.id = id;
            return this;
        }

        public Builder company(String company)
        {
            this.company = company;
            return this;
        }

        public Builder type(MlnAdType type)
        {
            this.type = type;
            return this;
        }

        public Builder adTypeId(String adTypeId)
        {
            this.adTypeId = adTypeId;
            return this;
        }

        public Builder clickTargetUrl(String clickTargetUrl)
        {
            this.clickTargetUrl = clickTargetUrl;
            return this;
        }

        public Builder catId(String catId)
        {
            this.catId = catId;
            return this;
        }

        public Builder subcatId(String subcatId)
        {
            this.subcatId = subcatId;
            return this;
        }

        public Builder national(boolean national)
        {
            this.national = national;
            return this;
        }

        /**
         * The setter name differs from the field: it fills callToActionDescription.
         */
        public Builder callToAction(String callToAction)
        {
            callToActionDescription = callToAction;
            return this;
        }

        public Builder creative(Creative creative)
        {
            this.creative = creative;
            return this;
        }

        public Builder image(String image) {
            this.imageUrl = image;
            return this;
        }

        /**
         * Each call creates a new ad from the current values, so one builder can produce several
         * ads.
         */
        public MlnAdImpl build()
        {
            return new MlnAdImpl(id, company, type, adTypeId,
                    clickTargetUrl, catId, subcatId, national,
                    callToActionDescription, creative, imageUrl);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }
}
