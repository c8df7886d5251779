/*
 * Read-only Gson model of the current-conditions object in the deprecated v0 payload, reached
 * through WeatherLocationData.getCurrentConditions. Every reading is kept as the raw JSON string
 * rather than a number, so callers parse it themselves and pair temperature and wind values with
 * the separate unit fields. There are no setters; Gson fills the fields by reflection, and any key
 * missing from the JSON leaves its field null.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Deprecated
public class WeatherCurrentConditions implements Serializable {
    /**
     * The JSON key is "weather", not "title", so renaming either side breaks the mapping.
     */
    @SerializedName("weather") @Expose
    private String title;
    @SerializedName("icon") @Expose
    private WeatherIcon icon;
    @SerializedName("temp") @Expose
    private String temp;
    @SerializedName("temp_unit") @Expose
    private String tempUnit;
    @SerializedName("sunrise") @Expose
    private String sunrise;
    @SerializedName("sunrise_diff") @Expose
    private String sunriseDifference;
    @SerializedName("sunset") @Expose
    private String sunset;
    @SerializedName("sunset_diff") @Expose
    private String sunsetDifference;
    /**
     * The JSON key "wind" holds the speed, while direction and unit arrive under their own keys.
     */
    @SerializedName("wind") @Expose
    private String windSpeed;
    @SerializedName("wind_dir") @Expose
    private String windDirection;
    @SerializedName("wind_unit") @Expose
    private String windUnit;
    @SerializedName("chance_of_precip") @Expose
    private String chanceOfPrecipitation;
    /**
     * heat_index, windchill and feels_like are three independent keys; nothing here derives one
     * from another or from temp.
     */
    @SerializedName("heat_index") @Expose
    private String heatIndex;
    @SerializedName("windchill") @Expose
    private String windchill;
    @SerializedName("feels_like") @Expose
    private String feelsLike;
    @SerializedName("dewpoint") @Expose
    private String dewPoint;
    @SerializedName("relative_humidity") @Expose
    private String relativeHumidity;

    public String getTitle() {
        return title;
    }

    public WeatherIcon getIcon() {
        return icon;
    }

    public String getTemp() {
        return temp;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    public String getSunrise() {
        return sunrise;
    }

    public String getSunriseDifference() {
        return sunriseDifference;
    }

    public String getSunset() {
        return sunset;
    }

    public String getSunsetDifference() {
        return sunsetDifference;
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

    public String getChanceOfPrecipitation() {
        return chanceOfPrecipitation;
    }

    public String getHeatIndex() {
        return heatIndex;
    }

    public String getWindchill() {
        return windchill;
    }

    public String getFeelsLike() {
        return feelsLike;
    }

    public String getDewPoint() {
        return dewPoint;
    }

    public String getRelativeHumidity() {
        return relativeHumidity;
    }
}
