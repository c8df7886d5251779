/*
 * Gson model of one ad entry in the ad server's response. JSON keys are mapped through
 * SerializedName, and every value is kept as a String except the nested text block, which becomes
 * TextAdData. A field stays null when its key is absent.
 */
package com.obdaro.android.mln.app.data.ads.mlnads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MlnAdData {

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("ad_type_id")
    public String adTypeId;

    @Expose
    @SerializedName("mln_ad_body")
    public String mlnAdBody;

    @Expose
    @SerializedName("mln_ad_head")
    public String mlnAdHead;

    @Expose
    @SerializedName("mln_ad_template")
    public String mlnAdTemplate;

    @Expose
    @SerializedName("company")
    public String company;

    /**
     * Filled from the JSON key action_text, which does not match the Java name.
     */
    @Expose
    @SerializedName("action_text")
    public String clickActionDescription;

    @Expose
    @SerializedName("click_action_url")
    public String clickActionUrl;

    @Expose
    @SerializedName("image_url")
    public String imageUrl;

    @Expose
    @SerializedName("html_link")
    public String htmlLink;

    @Expose
    @SerializedName("text")
    public TextAdData text;

    @Expose
    @SerializedName("national")
    public String national;

}
