/*
 * Picks the weather channel to show: a channel the user switched on comes first, then the channel
 * resolved from location, then the default.
 */
package com.obdaro.android.mln.weather;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;

public enum WeatherUtils {
    /**
     * With no constants, the enum holds only static helpers and can never be instantiated.
     */
    ;

    public static String resolveWeatherChannelId(final CurrentWeatherState state) {
        final Optional<String> activeId = state.getUserActivatedChannelId();
        if (activeId.isPresent()) {
            return activeId.get();
        }
        return state.getResolvedLocationChannel().or(state.getDefaultChannel()).getChannelId();
    }

    public static WeatherContentChannel resolveWeatherContentChannel(final CurrentWeatherState state,
                                                                     final ChannelManager<WeatherContentChannel> manager) {
        final Optional<String> activeId = state.getUserActivatedChannelId();
        // Unlike resolveWeatherChannelId, this uses the user's channel only when the manager
        // already has it cached and otherwise falls back as if none were chosen, so the two
        // methods can name different channels.
        if (activeId.isPresent() && manager.isChannelCached(activeId.get())) {
            return manager.getChannel(activeId.get());
        }
        return state.getResolvedLocationChannel().or(state.getDefaultChannel());
    }
}
