package com.obdaro.android.mln.app.data;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

/**
 * Contract for the weather selection state: the channel the user activated, the channel resolved
 * for the device location, a default channel and the temperature unit, with methods to change each
 * one. ApplicationWeatherState implements it on top of SharedPreferences.
 */
public interface CurrentWeatherState {
    Optional<String> getUserActivatedChannelId();

    Optional<WeatherContentChannel> getResolvedLocationChannel();

    void setResolvedLocationChannel(@Nullable WeatherContentChannel resolvedLocationChannel);

    WeatherService.Units getTemperatureUnit();

    void activateResolvedLocationChannel();

    void setChannelToActive(WeatherContentChannel channel);

    WeatherContentChannel getDefaultChannel();

    void setTemperatureUnit(WeatherService.Units units);

}
