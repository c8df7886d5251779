/*
 * Root Gson model of a v1 hourly forecast response. Besides the header fields it shares with
 * CurrentConditionData, it holds two ForecastTimeSpan lists, one daily and one hourly. It also
 * holds a Daylight block with sunrise and sunset.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HourlyForecastData {
    /**
     * Public constant "v1", as in the other v1 root models.
     */
    public static final String VERSION = "v1";
    @SerializedName("created") @Expose
    private Timestamp created;
    @SerializedName("location") @Expose
    private WeatherLocation weatherLocation;
    @SerializedName("timestamp") @Expose
    private Timestamp timestamp;
    @SerializedName("temperature") @Expose
    private Temperature temperature;
    @SerializedName("conditions") @Expose
    private Conditions conditions;
    @SerializedName("provider") @Expose
    private Provider provider;
    @SerializedName("request") @Expose
    private Request request;
    /**
     * The "forecasts" key fills dailyForecasts, matching DailyForecastData, while
     * "hourlyForecasts" fills the hourly list; either list stays null when its key is missing.
     */
    @SerializedName("forecasts") @Expose
    private List<ForecastTimeSpan> dailyForecasts;
    @SerializedName("hourlyForecasts") @Expose
    private List<ForecastTimeSpan> hourlyForecasts;
    /**
     * Read from the "sun" key; no other v1 root model shown carries Daylight.
     */
    @SerializedName("sun") @Expose
    private Daylight daylight;

    public Provider getProvider() {
        return provider;
    }

    public Request getRequest() {
        return request;
    }

    public WeatherLocation getLocation() {
        return weatherLocation;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public Daylight getDaylight() {
        return daylight;
    }

    public List<ForecastTimeSpan> getDailyForecasts() {
        return dailyForecasts;
    }

    public List<ForecastTimeSpan> getHourlyForecasts() {
        return hourlyForecasts;
    }

    public Timestamp getCreated() {
        return created;
    }
}
