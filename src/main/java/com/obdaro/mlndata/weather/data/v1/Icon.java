/*
 * Gson model with one exposed field, the url of an icon, read as text.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Icon {
    @SerializedName("url") @Expose
    private String url;

    public String getUrl() {
        return url;
    }
}
