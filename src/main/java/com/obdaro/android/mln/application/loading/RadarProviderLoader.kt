/*
 * Chooses the radar provider named by the WEATHER_PROVIDER_CONFIG setting and emits it as a
 * LoadingResult whose applier hands it to the WeatherModule. The setting is parsed from JSON into
 * RadarProvider.ConfigData. BARON builds a Barons provider after fetching its product config, and
 * anything else falls back to WSI.
 */
package com.obdaro.android.mln.application.loading

import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.app.radar.RadarProvider
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.mlndata.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.utils.RxDataUtils
import rx.Observable
import rx.Single
import timber.log.Timber

object RadarProviderLoader {

    @JvmStatic
    fun loadProvider(network: OkNetwork, settings: SettingRetriever, module: WeatherModule): Observable<LoadingResult> {
        val startMs: Long = AppLoadingActivity.getElapsedMs()
        val rawConfig = settings.getSetting("WEATHER_PROVIDER_CONFIG")
        // A missing setting or malformed JSON gives a null configData, which leads to the WSI
        // branch.
        val configData = rawConfig?.runCatching {
            RxDataUtils.gson().fromJson(this, RadarProvider.ConfigData::class.java)
        }?.getOrNull()

        // valueOf matches names exactly, so "baron" or an unknown name gives null and falls back
        // to WSI.
        val provider = configData?.provider?.runCatching {
                ProviderName.valueOf(this)
            }?.getOrNull()
        val radarProviderSource = if (provider == ProviderName.BARON) {
            Timber.d("Will create Barons RadarProvider")
            // BARON with a missing access or secret key throws from loadProvider itself, not as an
            // error on the returned Observable.
            if(configData?.providerData?.accessKey != null && configData.providerData.secretKey != null){
                BaronsProductConfig.getConfig(network, configData.providerData.accessKey)
                    .map { RadarProvider.Barons(it, configData.providerData.accessKey, configData.providerData.secretKey) }
            }else{
                throw IllegalStateException("Unable to create Barons radar with invalid config $rawConfig")
            }
        } else {
            Timber.d("Will create WSI RadarProvider")
            Single.just<RadarProvider>(RadarProvider.Wsi(network))
        }
        return radarProviderSource
            .map { LoadingResult("RadarProviderLoader", startMs, WeatherModule.RadarProviderApplier(module, it)) }
            .toObservable()
    }

    enum class ProviderName {
        BARON,
        WSI
    }
}
