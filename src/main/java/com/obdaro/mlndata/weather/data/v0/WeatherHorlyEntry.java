/*
 * Read-only Gson model of one entry in the deprecated v0 hourly forecast list held by
 * WeatherLocationData. It holds temperature, precipitation chance, wind and an icon, with the
 * readings as raw strings beside their unit keys, and Gson fills the fields by reflection since
 * there are no setters.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Deprecated
public class WeatherHorlyEntry implements Serializable {
    @SerializedName("title") @Expose
    private String title;
    @SerializedName("title_short") @Expose
    private String titleShort;
    @SerializedName("temp") @Expose
    private String temp;
    @SerializedName("temp_unit") @Expose
    private String tempUnit;
    @SerializedName("chance_of_precip") @Expose
    private String chanceOfPrecipitation;
    /**
     * This is a primitive boolean, so a missing or null is_night key leaves it false instead of
     * null, and isNight() cannot tell day from not reported.
     */
    @SerializedName("is_night") @Expose
    private boolean isNight;
    /**
     * Speed, direction and unit come from three separate keys; only wind_unit says how to read the
     * speed string.
     */
    @SerializedName("wind") @Expose
    private String windSpeed;
    @SerializedName("wind_dir") @Expose
    private String windDirection;
    @SerializedName("wind_unit") @Expose
    private String windUnit;
    @SerializedName("icon") @Expose
    private WeatherIcon icon;

    public String getTitle() {
        return title;
    }

    public String getTitleShort() {
        return titleShort;
    }

    public String getTemp() {
        return temp;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    public String getChanceOfPrecipitation() {
        return chanceOfPrecipitation;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public String getWindUnit() {
        return windUnit;
    }

    public WeatherIcon getIcon() {
        return icon;
    }

    public boolean isNight() {
        return isNight;
    }
}
