/*
 * Gson model of a location with an id and a name, both exposed to Gson and read-only once parsed.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WeatherLocation {
    @SerializedName("id") @Expose
    private String id;
    @SerializedName("name") @Expose
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
