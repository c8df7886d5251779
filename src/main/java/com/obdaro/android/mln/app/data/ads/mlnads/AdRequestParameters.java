/*
 * Gson model of the request parameters echoed back in an ad response. Each SerializedName maps a
 * JSON key to its field, and all values are read as strings.
 */
package com.obdaro.android.mln.app.data.ads.mlnads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdRequestParameters {

    @Expose
    @SerializedName("category_id")
    public String categoryId;

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("mln_app_id")
    public String mlnAppId;

    @Expose
    @SerializedName("subcategory_id")
    public String subcategoryId;

    @Expose
    @SerializedName("link_id")
    public String linkId;
}
