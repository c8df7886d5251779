/*
 * Immutable value objects handed to the weather view. A WeatherWidgetData bundles the location
 * label, the units used for conversion, the current Conditions and a list of per-day Forecast
 * entries, all already converted to whole-number temperatures.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class WeatherWidgetData {
    private final String location;
    private final WeatherService.Units units;
    private final Conditions conditions;
    private final List<Forecast> forecasts;

    public WeatherWidgetData(String location, WeatherService.Units units, Conditions conditions, List<Forecast> forecasts) {
        this.location = location;
        this.units = units;
        this.conditions = conditions;
        // Guava's copyOf makes an immutable copy, so later changes to the caller's list are not
        // seen and getForecasts cannot be modified; null elements make it throw
        // NullPointerException.
        this.forecasts = ImmutableList.copyOf(forecasts);
    }

    public String getLocation() {
        return location;
    }

    public WeatherService.Units getUnits() {
        return units;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }

    /**
     * One day's entry: a short upper-case day label, one temperature (high, or low when no high
     * exists) and the condition icon URL.
     */
    public static class Forecast {
        public final String dayOfWeek;
        public final int temperature;
        public final String iconUrl;

        public Forecast(String dayOfWeek, int temp, String iconUrl) {
            this.dayOfWeek = dayOfWeek;
            this.temperature = temp;
            this.iconUrl = iconUrl;
        }

    }

    /**
     * Current weather. high and low are absent when the first daily forecast is missing or lacks
     * that bound.
     */
    public static class Conditions {
        public final String iconUrl;
        public final String condition;
        public final int temperature;
        public final Optional<Integer> high;
        public final Optional<Integer> low;

        public Conditions(String iconUrl, String condition, int temperature, Optional<Integer> high, Optional<Integer> low) {
            this.iconUrl = iconUrl;
            this.condition = condition;
            this.temperature = temperature;
            this.high = high;
            this.low = low;
        }
    }
}
