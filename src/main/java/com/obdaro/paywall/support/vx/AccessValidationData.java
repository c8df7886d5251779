/*
 * Top-level access-check response; PianoVxService reads only accessData from it.
 */
package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

public class AccessValidationData {
    int code;
    int ts;
    @SerializedName("access")
    AccessData accessData;
}
