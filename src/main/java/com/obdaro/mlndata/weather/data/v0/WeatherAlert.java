/*
 * Read-only Gson model of one alert in the deprecated v0 weather payload, holding its title,
 * significance and description strings plus a WeatherIcon; the class has no setters or
 * constructor, so its fields get values only through Gson reflection.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Deprecated
public class WeatherAlert implements Serializable {
    @SerializedName("title") @Expose
    private String title;
    @SerializedName("significance") @Expose
    private String significance;
    @SerializedName("description") @Expose
    private String description;
    @SerializedName("icon") @Expose
    private WeatherIcon icon;

    public String getTitle() {
        return title;
    }

    public String getSignificance() {
        return significance;
    }

    public String getDescription() {
        return description;
    }

    public WeatherIcon getIcon() {
        return icon;
    }
}
