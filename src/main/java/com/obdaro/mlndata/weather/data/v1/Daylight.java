/*
 * Gson model of sunrise and sunset times, read from the "rise" and "set" keys and returned by
 * getSunrise and getSunset.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Daylight {
    @SerializedName("rise") @Expose
    private Timestamp rise;
    @SerializedName("set") @Expose
    private Timestamp set;

    public Timestamp getSunrise() {
        return rise;
    }

    public Timestamp getSunset() {
        return set;
    }
}
