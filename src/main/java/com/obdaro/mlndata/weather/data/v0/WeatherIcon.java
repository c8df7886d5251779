/*
 * Read-only Gson model of a weather icon in the deprecated v0 payload, shared by alerts, current
 * conditions and both forecast entry types. It carries a name, four image strings for small and
 * large sizes at low and high resolution, and a precipitation flag.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Deprecated
public class WeatherIcon implements Serializable {
    @SerializedName("name") @Expose
    private String name;
    @SerializedName("small") @Expose
    private String smallLowRes;
    @SerializedName("small_hres") @Expose
    private String smallHighRes;
    @SerializedName("large") @Expose
    private String largeLowRes;
    @SerializedName("large_hres") @Expose
    private String largeHighRes;
    /**
     * This is a primitive boolean, so an absent or null is_precip key reads as false.
     */
    @SerializedName("is_precip") @Expose
    private boolean isPrecipitating;

    public String getName() {
        return name;
    }

    public String getSmallLowResUrl() {
        return smallLowRes;
    }

    public String getSmallHighResUrl() {
        return smallHighRes;
    }

    public String getLargeLowResUrl() {
        return largeLowRes;
    }

    public String getLargeHighResUrl() {
        return largeHighRes;
    }

    public boolean isPrecipitating(){
        return isPrecipitating;
    }
}
