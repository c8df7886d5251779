/*
 * Gson shape of the "access" object in the access-check response; PianoVxService reads granted and
 * the nested user.
 */
package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

public class AccessData {
    @SerializedName("resource")
    ResourceData resourceData;
    @SerializedName("access_id")
    String accessId;
    @SerializedName("user")
    UserData userData;
    boolean granted;
}
