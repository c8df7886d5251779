/*
 * Root Gson model of the deprecated v0 weather payload, tying the other v0 classes together. It
 * holds two sampled locations, one for the request and one for the observation, along with the
 * current conditions and lists of daily forecasts, hourly forecasts and alerts.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Deprecated
public class WeatherLocationData implements Serializable {
    @SerializedName("request") @Expose
    private WeatherSampledLocation request;
    @SerializedName("observed") @Expose
    private WeatherSampledLocation observed;
    @SerializedName("current_conditions") @Expose
    private WeatherCurrentConditions currentConditions;
    /**
     * The three lists have no initializer, so a missing key leaves a list null rather than empty,
     * and callers need a null check before iterating.
     */
    @SerializedName("daily_forecasts") @Expose
    private List<WeatherDailyEntry> dailyForecasts;
    @SerializedName("hourly_forecasts") @Expose
    private List<WeatherHorlyEntry> hourlyForecasts;
    @SerializedName("alerts") @Expose
    private List<WeatherAlert> alerts;

    public WeatherSampledLocation getRequest() {
        return request;
    }

    public WeatherSampledLocation getObserved() {
        return observed;
    }

    public WeatherCurrentConditions getCurrentConditions() {
        return currentConditions;
    }

    public List<WeatherDailyEntry> getDailyForecasts() {
        return dailyForecasts;
    }

    public List<WeatherHorlyEntry> getHourlyForecasts() {
        return hourlyForecasts;
    }

    public List<WeatherAlert> getAlerts() {
        return alerts;
    }
}
