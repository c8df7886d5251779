package net.sydalor.sdk;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//! Data container for a NativoSDK advert
public class NativoAdData implements Serializable {
    //! The distinct type of advertisement. @see NtvAdType
    public NtvAdType adType;

    //! The internal Nativo campaign identifier for this advertisement.
    public long adCampaignID;

    //! The internal Nativo placement identifier for this advertisement.
    public long placementID;

    //! Visitor info shared by all placements of a response
    VisitorInfo visitorInfo;

    //! Whether the placement carried ad content.
    public boolean isAdContentAvailable;

    //! The title of this advertisement
    public String title;

    //! The author of the advertisement's associated article
    public String authorName;

    //! The URL to the author's profile
    public String authorURL;

    //! The URL to the image of the advertisement's author
    public String authorImg;

    //! The publish date of the advertisement's associated article
    public Date date;

    //! The ad preview text or summary of the advertisement content
    public String previewText;

    //! The URL to the ad preview image
    public String previewImageURL;

    //! The URL to the advertisement's source article
    public String sponsoredArticleURL;

    String viewableTrackingUrl;
    String inventoryTrackingUrl;
    String cpmImpressionPixelUrl;
    String vCpmImpressionPixelUrl;
    String thirdPartyTrackingTags;
    String permanentLink;
    String trackShareLink;
    boolean isViewableImpression;

    static List<NativoAdData> parseAds(final String adResponse) {
        NativoSDK.logDebug("Initializing construction of NativoAdData.");
        List<NativoAdData> adDataList = null;
        try {
            final JSONObject rootAdObject = new JSONObject(adResponse);
            //Parse Visitor Info
            final JSONObject sysObject = rootAdObject.getJSONObject("sys");
            final NativoAdData.VisitorInfo visitorInfo = NativoAdData.VisitorInfo.fromJson(sysObject);
            //Parse Placements
            final JSONArray placementsArray = rootAdObject.getJSONArray("placements");
            adDataList = new ArrayList<>(placementsArray.length());
            for (int adIndex = 0; adIndex < placementsArray.length(); adIndex++) {
                final JSONObject placementObject = placementsArray.getJSONObject(adIndex);
                final NativoAdData adData = new NativoAdData();
                adData.visitorInfo = visitorInfo;
                adData.placementID = placementObject.getLong("placementID");
                adData.viewableTrackingUrl = placementObject.optString("viewableInventoryTrackingUrl");
                adData.inventoryTrackingUrl = placementObject.optString("inventoryTrackingUrl");
                if (placementObject.has("ad")) {
                    final JSONObject adObject = placementObject.getJSONObject("ad");
                    switch (adObject.getInt("adType")) {
                        case 0:
                            adData.adType = NativoAdData.NtvAdType.NATIVE;
                            break;
                        case 2:
                            adData.adType = NativoAdData.NtvAdType.CLICKOUT;
                            break;
                        default:
                            adData.adType = NativoAdData.NtvAdType.NATIVE;
                            break;
                    }
                    adData.adCampaignID = adObject.getLong("adCampaignID");
                    adData.title = adObject.getString("title");
                    adData.date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).parse(adObject.getString("dateTime"));
                    adData.previewText = adObject.getString("previewText");
                    adData.authorName = adObject.optString("author");
                    adData.authorURL = adObject.optString("authorUrl");
                    adData.authorImg = adObject.optString("authorImg");
                    adData.previewImageURL = adObject.getString("previewImage");
                    adData.sponsoredArticleURL = adObject.getString("articleUrl");
                    adData.trackShareLink = adObject.optString("trackShareLink");
                    adData.cpmImpressionPixelUrl = adObject.optString("cpmImpressionPixelUrl");
                    adData.vCpmImpressionPixelUrl = adObject.optString("vCPMImpressionPixelUrl");
                    adData.thirdPartyTrackingTags = adObject.optString("primaryImpThirdPartyTrackingTags");
                    adData.permanentLink = adObject.optString("permanentLink");
                    adData.isViewableImpression = adObject.optBoolean("IsViewableImpression", false);
                    adData.isAdContentAvailable = true;
                } else {
                    adData.isAdContentAvailable = false;
                    NativoSDK.logDebug("AdContent is not available for this ad.");
                }
                adDataList.add(adData);
            }
        } catch (Exception exception) {
            NativoSDK.logError("Ad data malformed or incomplete. Please contact a Nativo representative at sdksupport@sydalor.net.");
            NativoSDK.logException(exception);
            adDataList = null;
        }
        return adDataList;
    }

    //! Returns the URL to the author's image of the given width.
    public String URLToAuthorImageWithWidth(final int width) {
        return NativoAdData.appendImageWidth(authorImg, width);
    }

    //! Returns the URL to the preview image of the given width.
    public String URLToPreviewImageWithWidth(final int width) {
        return NativoAdData.appendImageWidth(previewImageURL, width);
    }

    private static String appendImageWidth(final String imageUrl, final int width) {
        String strippedUrl;
        final int queryStringLocation = imageUrl.indexOf("?");
        if (queryStringLocation > 0) {
            strippedUrl = imageUrl.substring(0, queryStringLocation);
        } else {
            strippedUrl = imageUrl;
        }
        if (width > 0) {
            final StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(strippedUrl);
            urlBuilder.append("?mode=max");
            urlBuilder.append("&width=");
            urlBuilder.append(width);
            return urlBuilder.toString();
        }
        return strippedUrl;
    }

    static final class VisitorInfo implements Serializable {
        public int viewableDelay;
        public String visitorId;
        public int viewableRatio;
        public int requiredVisiblePercent;
        public long requiredViewTimeMs;

        static VisitorInfo fromJson(final JSONObject visitorInfoObj) {
            final NativoAdData.VisitorInfo visitorInfo = new NativoAdData.VisitorInfo();
            try {
                visitorInfo.visitorId = visitorInfoObj.getString("visitorID");
                visitorInfo.viewableDelay = visitorInfoObj.optInt("viewableDelay", 0);
                visitorInfo.viewableRatio = visitorInfoObj.optInt("viewableRatio", 0);
                visitorInfo.requiredVisiblePercent = visitorInfo.viewableRatio;
                visitorInfo.requiredViewTimeMs = visitorInfo.viewableDelay;
            } catch (final JSONException exception) {
                NativoSDK.logException(exception);
                return null;
            }
            return visitorInfo;
        }
    }


    /// The distinct type of advert.
    public enum NtvAdType {

        /// Native advertisement, sent as type 0 (also used for unknown types).
        NATIVE(0),

        /// Clickout advertisement, sent as type 2.
        CLICKOUT(2),
        ;
        NtvAdType(final int value){

        }

    }
}
