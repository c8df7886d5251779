/*
 * Models ad settings for each network as a sealed hierarchy. parse picks the subclass from a
 * NetworkType and lets the Kotson deserializer context fill its fields from the JSON element.
 * Every field is nullable, so callers must handle missing values.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.NetworkType.*
import com.github.salomonbrys.kotson.DeserializerArg
import com.google.gson.JsonElement

sealed class AdNetworkConfigData {

    /**
     * Carries no settings, so parsing an MLN entry only yields an instance.
     */
    class MlnAdNetworkConfigData : AdNetworkConfigData()
    class DfpAdNetworkConfigData(
            val id: String? = null,
            val appOpenTemplateId: String? = null
    ) : AdNetworkConfigData()

    class FacebookAdNetworkConfigData(
            val placement: String? = null
    ) : AdNetworkConfigData()

    class AdMobAdNetworkConfigData(
            val id: String? = null
    ) : AdNetworkConfigData()

    class VastAdNetworkConfigData(
            val url: String? = null
    ) : AdNetworkConfigData()


    class NativoAdNetworkConfigData(
            val sectionUrls: SectionUrl? = null
    ) : AdNetworkConfigData() {
        /**
         * The android map pairs string keys with string values and may itself be null.
         */
        data class SectionUrl(
                val android: Map<String, String>?
        )
    }

    companion object {
        @JvmStatic
        fun parse(type: NetworkType, jsonContext: DeserializerArg.Context, json: JsonElement) = when (type) {
            DFP -> jsonContext.deserialize<DfpAdNetworkConfigData>(json)
            ADMOB -> jsonContext.deserialize<AdMobAdNetworkConfigData>(json)
            MLN -> jsonContext.deserialize<MlnAdNetworkConfigData>(json)
            FACEBOOK -> jsonContext.deserialize<FacebookAdNetworkConfigData>(json)
            VAST -> jsonContext.deserialize<VastAdNetworkConfigData>(json)
            NATIVO -> jsonContext.deserialize<NativoAdNetworkConfigData>(json)
        }
    }

}
