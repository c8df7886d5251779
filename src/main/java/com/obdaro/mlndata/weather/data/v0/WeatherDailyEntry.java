/*
 * Read-only Gson model of one day in the deprecated v0 daily forecast list held by
 * WeatherLocationData. High and low temperatures stay as raw strings that share a single temp_unit
 * key, and the title comes in a full and a short form. There are no setters, so Gson reflection is
 * the only way the fields get values, and absent keys stay null.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Deprecated
public class WeatherDailyEntry implements Serializable {
    @SerializedName("title") @Expose
    private String title;
    @SerializedName("title_short") @Expose
    private String titleShort;
    @SerializedName("temp_high") @Expose
    private String tempHigh;
    @SerializedName("temp_low") @Expose
    private String tempLow;
    @SerializedName("temp_unit") @Expose
    private String tempUnit;
    @SerializedName("detail") @Expose
    private String detail;
    @SerializedName("icon") @Expose
    private WeatherIcon icon;

    public String getTitle() {
        return title;
    }

    public String getTitleShort() {
        return titleShort;
    }

    public String getTempHigh() {
        return tempHigh;
    }

    public String getTempLow() {
        return tempLow;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    public WeatherIcon getIcon() {
        return icon;
    }

    public String getDetail() {
        return detail;
    }
}
