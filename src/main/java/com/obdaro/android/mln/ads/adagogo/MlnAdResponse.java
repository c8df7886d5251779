/*
 * Holds the result of an ad request: its outcome code, the ads and the request details echoed
 * back. Normal responses come only from create, which refuses a FILLED code without ads, so a
 * response built there that reports filled has at least one ad to read. ErrorAdResponse stands for
 * a failed request; it keeps only the category and subcategory from the request and reports ERROR
 * with an empty ad list, whatever the base fields hold.
 */
package com.obdaro.android.mln.ads.adagogo;

import java.util.Collections;
import java.util.List;

public class MlnAdResponse {
    public enum ResponseCode {
        NO_INVENTORY,
        ERROR,
        FILLED
    }

    private List<MlnAd> ads;

    private String linkId;
    private String mlnAppId;
    private String requestedCategory;
    private String requestedSubcategory;
    private MlnAdType requestedType;
    private ResponseCode responseCode;

    public static MlnAdResponse create(String linkId, String mlnAppId, String reqCat, String nResSubcat, MlnAdType type, ResponseCode code, List<MlnAd> results) {
        MlnAdResponse result = new MlnAdResponse();
        result.linkId = linkId;
        result.mlnAppId = mlnAppId;
        result.requestedCategory = reqCat;
        result.requestedSubcategory = nResSubcat;
        result.requestedType = type;
        result.responseCode = code;
        // FILLED with a null or empty list throws; any other code accepts any list, including
        // null, which getAds then returns as is.
        if (ResponseCode.FILLED.equals(code) && (results == null || results.isEmpty()))
            throw new RuntimeException("Cannot have an mln ad response that filled with no ads");
        result.ads = results;

        return result;
    }

    private MlnAdResponse() {
    }

    public List<MlnAd> getAds() {
        return ads;
    }

    String getLinkId() {
        return linkId;
    }

    String getMlnAppId() {
        return mlnAppId;
    }

    public String getRequestedCategory() {
        return requestedCategory;
    }

    public String getRequestedSubcategory() {
        return requestedSubcategory;
    }

    public MlnAdType getRequestedType() {
        return requestedType;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * Comparing from the constant side means a null code reads as not filled.
     */
    public boolean wasFilled() {
        return ResponseCode.FILLED.equals(responseCode);
    }

    /**
     * Built from the request rather than from a reply; its overrides return fixed values so
     * callers can handle it like any other response.
     */
    public static class ErrorAdResponse extends MlnAdResponse {
        private String mRequestedCategory;
        private String mRequestedSubcategory;

        public ErrorAdResponse(MlnAdRequest request) {
            mRequestedCategory = request.getRequestedCategory();
            mRequestedSubcategory = request.getRequestedSubcategory();
        }

        @Override
        public List<MlnAd> getAds() {
            return Collections.emptyList();
        }

        @Override
        String getLinkId() {
            return "UNKNOWN_LINKID";
        }

        @Override
        String getMlnAppId() {
            return "UNKNOWN_APPID";
        }

        @Override
        public String getRequestedCategory() {
            return mRequestedCategory;
        }

        @Override
        public String getRequestedSubcategory() {
            return mRequestedSubcategory;
        }

        @Override
        public ResponseCode getResponseCode() {
            return ResponseCode.ERROR;
        }

        @Override
        public boolean wasFilled() {
            return false;
        }
    }
}
