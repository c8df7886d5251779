/*
 * Host names for the weather service endpoints, filled from JSON by Gson; every field carries
 * @Expose, so serializers limited to exposed fields still include all five.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;

public class WeatherServiceConfig {

    @Expose
    private String dailyForecastHost;

    @Expose
    private String currentConditionsHost;

    @Expose
    private String weatherAlertsHost;

    /**
     * Kept alongside weatherAlertsHost and still readable through its deprecated getter.
     */
    @Expose
    @Deprecated
    private String oldWeatherAlertsHost;

    @Expose
    private String forecastWebpageHost;

    public String getDailyForecastHost() {
        return dailyForecastHost;
    }

    public String getCurrentConditionsHost() {
        return currentConditionsHost;
    }

    public String getForecastWebpageHost() {
        return forecastWebpageHost;
    }

    public String getWeatherAlertsHost() {
        return weatherAlertsHost;
    }

    @Deprecated
    public String getOldWeatherAlertsHost() {
        return oldWeatherAlertsHost;
    }
}
