/*
 * Holds one ad network entry read from JSON: its id, network type and type-specific config. The
 * ADAPTER Gson deserializer builds it field by field, and it parses the type first because the
 * config parser needs it.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.constants.NetworkType
import com.github.salomonbrys.kotson.jsonDeserializer
import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonDeserializer

data class AdNetworkDefinitionData(

    val id: String? = null,
    val type: NetworkType? = null,
    val config: AdNetworkConfigData? = null

) {
    companion object {
        @JvmField
        val ADAPTER: JsonDeserializer<AdNetworkDefinitionData> = jsonDeserializer {
            val obj = it.json.obj
            val id = obj["id"].nullString
            val type = obj["type"]
                .nullString?.let(NetworkType.Companion::parse)
            // Config is dropped when no type was parsed, because the type is what
            // AdNetworkConfigData.parse is given. This filter is also why type!! cannot throw
            // below.
            val config = obj["config"]
                ?.takeIf { type != null }
                ?.let { json -> AdNetworkConfigData.parse(type!!, it.context, json) }
            AdNetworkDefinitionData(
                id = id,
                type = type,
                config = config
            )
        }
    }
}
