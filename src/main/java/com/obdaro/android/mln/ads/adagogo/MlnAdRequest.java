/*
 * Describes one ad request and caches its answer. The processor reads the category, subcategory,
 * ad type and optional location when it builds the request URL. getResponse runs the processor
 * once and keeps its result for later calls.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.location.Location;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;

public class MlnAdRequest {
    public static final String NUMBER_ID = "number";
    public static final String DEFAULT_CATEGORY = "0";
    public static final String DEFAULT_SUBCATEGORY = "0";

    private MlnAdRequestProcessor mRequestProcessor = null;
    private MlnAdResponse mResponse = null;
    private String mRequestSubcategory = null;
    private String mRequestCategory = null;
    private MlnAdType mRequestAdType = null;
    private Location mRequestLocation = null;

    /**
     * Convenience to request a mln ad type, using the "catId" and "feedId" entries of the advice map
     * as category and subcategory, and the location to display the ad for.
     */
    public static MlnAdRequest createRequest(MlnAdType type, Map<String, String> advice,
                                             Location currentLocation) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(advice);
        // Missing map entries yield null, which the getters later turn into "0".
        String catId = advice.get("catId");
        String subcatId = advice.get("feedId");

        return new MlnAdRequest(type, catId, subcatId, currentLocation);
    }

    /*package*/ MlnAdRequest(MlnAdType type, String requestCategory,
                             String requestSubcategory, Location location,
                             MlnAdRequestProcessor requestProcessor) {
        Preconditions.checkNotNull(type);
        mRequestAdType = type;
        mRequestCategory = requestCategory;
        mRequestSubcategory = requestSubcategory;
        mRequestLocation = location;
        // Null means use the default processor, so getResponse always has one to call.
        mRequestProcessor = requestProcessor == null ? new DefaultMlnAdRequestProcessor() : requestProcessor;
    }

    public MlnAdRequest(MlnAdType type, String requestCategory,
                        String requestSubcategory, Location location) {
        // The public form always uses the default processor; only package code can supply another.
        this(type, requestCategory, requestSubcategory, location, new DefaultMlnAdRequestProcessor());
    }

    public int getNumberOfSpots() {
        // Fixed at one; the processor sends it as the "number" parameter.
        return 1;
    }

    public MlnAdType getRequestedAdType() {
        return mRequestAdType;
    }

    public String getRequestedCategory() {
        // A request made with a null category asks for category "0"; the subcategory getter does
        // the same.
        return MoreObjects.firstNonNull(mRequestCategory, DEFAULT_CATEGORY);
    }

    public Optional<Location> getRequestedLocation() {
        return Optional.fromNullable(mRequestLocation);
    }

    public String getRequestedSubcategory() {
        return MoreObjects.firstNonNull(mRequestSubcategory, DEFAULT_SUBCATEGORY);
    }

    /**
     * The first call runs the processor on the calling thread, which with the default processor
     * blocks on the network. Any non-null result, error responses included, is cached, so later
     * calls return it without a new request.
     */
    public MlnAdResponse getResponse(Context context) {
        Preconditions.checkNotNull(context);
        if (mResponse == null) {
            mResponse = mRequestProcessor.request(context, this);
        }
        return mResponse;
    }
}
