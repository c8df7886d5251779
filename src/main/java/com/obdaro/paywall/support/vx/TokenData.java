/*
 * Token-exchange response body; code 0 marks success, and PianoVxService then uses only
 * accessToken.
 */
package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

public class TokenData {
    int code;
    long ts;

    @SerializedName("access_token")
    String accessToken;

    @SerializedName("refresh_token")
    String refreshToken;

    @SerializedName("token_type")
    String type;

    @SerializedName("expires_in")
    long expiresTs;
}
