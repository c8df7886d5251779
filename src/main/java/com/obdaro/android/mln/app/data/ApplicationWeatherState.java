/*
 * Holds the weather selection state: the channel id the user picked, the channel resolved for the
 * device location, a default channel and the temperature unit. The picked id and the unit are
 * loaded from SharedPreferences in the constructor. Every setter writes them back with apply, so
 * they survive a restart. The resolved location channel is held only in memory and starts as
 * whatever the constructor receives. activateResolvedLocationChannel clears the stored id, so an
 * absent id means no user-picked channel.
 */
package com.obdaro.android.mln.app.data;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import timber.log.Timber;

public class ApplicationWeatherState implements CurrentWeatherState {
    public static final String TAG = ApplicationWeatherState.class.getSimpleName();
    private static final String PREFS_CURRENT_CHANNEL = TAG + ".PREFS_CURRENT_CHANNEL";
    private static final String PREFS_TEMPERATURE_UNITS = TAG + ".PREFS_TEMPERATURE_UNITS";

    private final SharedPreferences prefs;
    private Optional<String> activeChannelId = Optional.absent();
    /**
     * Not persisted; it must be supplied again each time this object is built.
     */
    private Optional<WeatherContentChannel> resolvedLocationChannel;
    private WeatherContentChannel defaultWxChannel;
    private WeatherService.Units units;

    public ApplicationWeatherState(SharedPreferences prefs,
                                   Optional<WeatherContentChannel> nearbyChannel,
                                   @NonNull WeatherContentChannel defaultWxChannel) {

        this.prefs = prefs;
        // A missing preference becomes Optional.absent() rather than null.
        this.activeChannelId = Optional.fromNullable(prefs.getString(PREFS_CURRENT_CHANNEL, null));
        this.resolvedLocationChannel = nearbyChannel;
        this.defaultWxChannel = Preconditions.checkNotNull(defaultWxChannel, "Default weather channel cannot be null");


        // Defaults to IMPERIAL when nothing is stored; valueOf throws IllegalArgumentException if
        // the stored string is not a Units constant name.
        String unitString = prefs.getString(PREFS_TEMPERATURE_UNITS, WeatherService.Units.IMPERIAL.name());
        this.units = WeatherService.Units.valueOf(unitString);
    }

    @Override
    public Optional<String> getUserActivatedChannelId() {
        return activeChannelId;
    }

    @Override
    @NonNull
    public Optional<WeatherContentChannel> getResolvedLocationChannel() {
        return resolvedLocationChannel;
    }

    @Override
    public void setResolvedLocationChannel(@Nullable WeatherContentChannel resolvedLocationChannel) {
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
        Timber.i("ResolvedLocationChannel being set to %s", resolvedLocationChannel);
        // Passing null clears the channel to absent.
        this.resolvedLocationChannel = Optional.fromNullable(resolvedLocationChannel);
    }

    @Override
    @NonNull
    public WeatherService.Units getTemperatureUnit() {
        return units;
    }


    @Override
    public WeatherContentChannel getDefaultChannel() {
        return defaultWxChannel;
    }

    @Override
    public void activateResolvedLocationChannel() {
        // The in-memory field and the stored preference are cleared together, so a new instance
        // built from the same prefs agrees with this one.
        activeChannelId = Optional.absent();
        prefs.edit()
                .remove(PREFS_CURRENT_CHANNEL)
                .apply();
    }

    @Override
    public void setChannelToActive(@NonNull WeatherContentChannel channel) {
        // Both copies are updated here too; the id is stored as a string and read back by the
        // constructor.
        activeChannelId = Optional.of(channel.getChannelId());
        prefs.edit()
                .putString(PREFS_CURRENT_CHANNEL, channel.getChannelId())
                .apply();
    }

    @Override
    public void setTemperatureUnit(WeatherService.Units unit) {
        units = unit;
        // The unit is written with toString() and read back with valueOf, which match for an enum
        // whose toString is not overridden.
        prefs.edit()
                .putString(PREFS_TEMPERATURE_UNITS, unit.toString())
                .apply();
    }
}
