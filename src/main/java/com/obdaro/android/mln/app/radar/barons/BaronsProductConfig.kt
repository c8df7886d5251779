/*
 * Downloads a JSON layer configuration selected by an access key and turns it into a
 * BaronsProductConfig of primary and secondary BaronsLayer lists. The JSON is parsed into the
 * nested Data classes, and each Layer is passed through BaronsLayer.tryConvert. Callers then
 * choose a primary layer and secondary layers by their codes.
 */
package com.obdaro.android.mln.app.radar.barons

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.utils.RxDataUtils
import com.google.gson.annotations.Expose

import rx.Single

data class BaronsProductConfig(val primaryLayers: List<BaronsLayer>, val secondary: List<BaronsLayer>) {
    companion object {
        fun getConfig(network: OkNetwork, accessKey: String): Single<BaronsProductConfig> {
            // The access key fills the single %s placeholder in CONFIG_URL.
            return network.getUrl(String.format(CONFIG_URL, accessKey))
                    .compose(RxDataUtils.responseAsType(Data::class.java))
                    .map {
                        // only the phone layer group is read; primary layers are always animated
                        val primary = it.phone?.primary?.map { layer -> BaronsLayer.tryConvert(layer.copy(animate = true)) }?.filterNotNull() ?: emptyList()
                        // Layers that tryConvert turns into null are dropped, and a missing phone
                        // group or list yields an empty list.
                        val secondary = it.phone?.secondary?.map { layer -> BaronsLayer.tryConvert(layer) }?.filterNotNull() ?: emptyList()
                        BaronsProductConfig(primary, secondary)
                    }
                    .toSingle()
        }

        private const val CONFIG_URL = "https://s3.amazonaws.com/static.baron.mobile.apps/jsonConfigs_Ixrotor/%s/productConfig.json"
    }


    /**
     * Falls back in order to the matching layer, then the first primary layer, then NoLayer; with
     * codes [a, b], passing "c" or null gives a.
     */
    fun getPrimaryLayer(layerCode: String?): BaronsLayer {
        return primaryLayers.find { it.code == layerCode } ?: primaryLayers.firstOrNull() ?: BaronsLayer.NoLayer
    }

    /**
     * Codes that match no secondary layer are ignored.
     */
    fun getEnabledSecondaryLayers(secondaryCodes: Set<String>): Set<BaronsLayer> {
        return secondary.filter { it.code in secondaryCodes }.toSet()
    }

    //data classes for GSON
    data class Data(@Expose val phone: LayerGroup?, @Expose val tablet: LayerGroup?) {
        data class LayerGroup(@Expose val primary: List<Layer>?, @Expose val secondary: List<Layer>?)
        data class Layer(@Expose val label: String?, @Expose val code: String?, @Expose val config: String?, @Expose val interval: Int?,
                         @Expose val frames: List<Int>?, @Expose val opacity: Float?, @Expose val defaultLayer: Boolean?,
                         @Expose val animate: Boolean = false, @Expose val timestep: Float = 0f)
    }
}
