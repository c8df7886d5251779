/*
 * Supplies weather channels from the channel manager: the current one, which WeatherUtils resolves
 * from the CurrentWeatherState, or one looked up by id.
 */
package com.obdaro.android.mln.app.interactor

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.weather.WeatherUtils
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

interface WeatherStateInteractor {
    fun getCurrentChannel(): WeatherContentChannel
    fun getChannelForId(channelId: String): WeatherContentChannel

    class Impl(val state: CurrentWeatherState,
               val manager: ChannelManager<WeatherContentChannel>) : WeatherStateInteractor {
        /**
         * The cast throws if the manager returns a channel of another type or null for this id.
         */
        override fun getChannelForId(channelId: String): WeatherContentChannel = manager.getChannel(channelId) as WeatherContentChannel
        override fun getCurrentChannel(): WeatherContentChannel = WeatherUtils.resolveWeatherContentChannel(state, manager)
    }

}
