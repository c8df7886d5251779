/*
 * Represents the two radar backends as sealed subclasses and maps each one to its radar fragment.
 * Wsi builds a radar service from a network client, while Barons passes its keys to APIClient when
 * it is constructed. ConfigData holds the nullable provider name and keys for Gson.
 */
package com.obdaro.android.mln.app.radar

import android.support.v4.app.Fragment
import com.bradanor.velocityweather.Core.APIClient
import com.obdaro.android.mln.app.fragment.WeatherRadarFragment
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.app.radar.barons.mvp.BaronsRadarFragment
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.radar.service.WeatherDotComRadarService
import com.google.gson.annotations.Expose

sealed class RadarProvider {
    class Wsi(network: OkNetwork) : RadarProvider() {
        val radarService: WeatherDotComRadarService = WeatherDotComRadarService(network)
    }

    class Barons(
        val productConfig: BaronsProductConfig,
        accessKey: String,
        secretKey: String
    ) : RadarProvider() {
        /**
         * This runs on every construction, so the most recently built Barons sets the keys on the
         * APIClient.getInstance() object.
         */
        init {
            APIClient.getInstance().setKeyAndSecret(accessKey, secretKey)
        }
    }

    data class ConfigData(
        @Expose val provider: String?,
        @Expose val providerData: Data?
    ) {
        data class Data(
            @Expose val accessKey: String?,
            @Expose val secretKey: String?
        )
    }

    /**
     * The when is exhaustive over the sealed subclasses, so a new provider will not compile until
     * it gets a branch here.
     */
    fun newRadarFragment(channelId: String?): Fragment {
        return when (this) {
            is Wsi -> WeatherRadarFragment.newInstance(channelId)
            is Barons -> BaronsRadarFragment.newInstance(channelId)
        }
    }
}
