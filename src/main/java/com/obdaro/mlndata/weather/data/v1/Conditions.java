/*
 * Gson model of a v1 conditions block, holding a label, an Icon, relative humidity, Wind and a
 * feels-like Temperature. It is shared by the current, daily and hourly data classes and by each
 * ForecastTimeSpan.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Conditions {
    @SerializedName("label") @Expose
    private String label;
    @SerializedName("icon") @Expose
    private Icon icon;
    @SerializedName("relativeHumidity") @Expose
    private Double relativeHumidity;
    @SerializedName("wind") @Expose
    private Wind wind;
    @SerializedName("feelsLike") @Expose
    private Temperature feelsLike;

    public String getLabel() {
        return label;
    }

    public Icon getIcon() {
        return icon;
    }

    @SuppressWarnings("unused")
    public Double getRelativeHumidity() {
        return relativeHumidity;
    }

    /**
     * Returns the feelsLike field, which is read from the "feelsLike" key.
     */
    public Temperature getRelativeOutdoorTemperature() { return feelsLike; }

    public Wind getWind() {
        return wind;
    }
}
