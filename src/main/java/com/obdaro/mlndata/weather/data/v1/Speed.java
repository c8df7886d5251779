/*
 * Gson model of a speed given in both mph and km/h; each value comes from its own key, and neither
 * is converted from the other.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Speed {
    @SerializedName("mph") @Expose
    private Double mph;
    @SerializedName("kmh") @Expose
    private Double kmh;

    public Double getSpeedMph() {
        return mph;
    }

    public Double getSpeedKmh() {
        return kmh;
    }
}
