/*
 * Turns parsed ad-network definitions into typed network configs. The companion `create` reads the
 * id, type and nested config payload, picks a subclass by the payload's runtime kind, and returns
 * null when a required field is missing. Each subclass fixes its own NetworkType, and a final
 * check compares it with the type declared in the data, so a mismatch throws instead of returning
 * a config.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.data.AdNetworkConfigData
import com.obdaro.ads.config.data.AdNetworkDefinitionData

sealed class AdNetworkConfig(val id: String, val type: NetworkType) {

    companion object {
        @JvmStatic
        fun create(data: AdNetworkDefinitionData) : AdNetworkConfig? {
            val id = data.id
            val type = data.type
            // Both id and type must be present, otherwise no config is built.
            return if (id != null && type != null) {
                when (val config = data.config) {
                    null -> {
                        // A missing payload is accepted only for MLN, which has no extra fields.
                        if (type == NetworkType.MLN) {
                            MlnConfig(id)
                        } else {
                            null
                        }
                    }
                    is AdNetworkConfigData.MlnAdNetworkConfigData -> {
                        MlnConfig(id)
                    }
                    is AdNetworkConfigData.DfpAdNetworkConfigData -> {
                        config.id?.let {
                            DfpConfig(id, it, config.appOpenTemplateId)
                        }
                    }
                    is AdNetworkConfigData.FacebookAdNetworkConfigData -> {
                        config.placement?.let {
                            FacebookConfig(id, it)
                        }
                    }
                    is AdNetworkConfigData.AdMobAdNetworkConfigData -> {
                        config.id?.let {
                            AdMobConfig(id, it)
                        }
                    }
                    is AdNetworkConfigData.VastAdNetworkConfigData -> {
                        config.url?.let {
                            VastConfig(id, it)
                        }
                    }
                    is AdNetworkConfigData.NativoAdNetworkConfigData -> {
                        config.sectionUrls?.android?.let {
                            // Null keys and values are dropped from the Android section URL map,
                            // and a missing map still yields a NativoConfig with an empty map
                            // rather than null.
                            NativoConfig(id, (it as Map<String?, String?>).filterNotNull())
                        } ?: NativoConfig(id, emptyMap())
                    }
                }
            } else {
                null
            }?.also {
                // If, for example, the data declares DFP but carries a Facebook payload, the
                // resulting FACEBOOK type fails this check with an IllegalStateException.
                check(it.type == type)
            }
        }
    }

    class DfpConfig(id: String, val adUnitId: String, val appOpenTemplateId: String?) : AdNetworkConfig(id, NetworkType.DFP)
    class AdMobConfig(id: String, val adId: String) : AdNetworkConfig(id, NetworkType.ADMOB)
    class MlnConfig(id: String) : AdNetworkConfig(id, NetworkType.MLN)
    class NativoConfig(id: String, val sectionUrls: Map<String, String>) : AdNetworkConfig(id, NetworkType.NATIVO)
    class FacebookConfig(id: String, val placement: String) : AdNetworkConfig(id, NetworkType.FACEBOOK)
    class VastConfig(id: String, val url: String) : AdNetworkConfig(id, NetworkType.VAST)
}
