/*
 * Gson model naming the data provider, holding its name and a logo string, both null when absent
 * from the JSON.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Provider {
    @SerializedName("name") @Expose
    private String name;
    @SerializedName("logo") @Expose
    private String logo;

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }
}
