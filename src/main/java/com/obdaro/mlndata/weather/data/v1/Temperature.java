/*
 * Gson model of a temperature given in both Fahrenheit and Celsius, each read from its own key
 * with no conversion between them.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Temperature {
    @SerializedName("fahrenheit") @Expose
    private Double fahrenheit;
    @SerializedName("celsius") @Expose
    private Double celsius;

    public Double getFahrenheitTemp() {
        return fahrenheit;
    }

    public Double getCelsiusTemp() {
        return celsius;
    }

    /**
     * METRIC selects Celsius, and any other unit, null included, selects Fahrenheit.
     */
    public Double tempForUnit(WeatherService.Units unit) {
        return unit == WeatherService.Units.METRIC ? getCelsiusTemp() : getFahrenheitTemp();
    }
}
