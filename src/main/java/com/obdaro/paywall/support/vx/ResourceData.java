/*
 * Gson shape of the resource in an access-check response, mapping rid and aid to readable field
 * names.
 */
package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

public class ResourceData {
    @SerializedName("rid")
    String resourceId;
    String description;
    String name;
    @SerializedName("aid")
    String clientId;
    @SerializedName("image_url")
    String imageUrl;
}
