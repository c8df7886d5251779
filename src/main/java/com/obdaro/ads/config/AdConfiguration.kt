/*
 * Loads an app's ad setup from JSON and answers, per context and slot, which ad networks to try in
 * order, with their targeting and settings. create fetches the file over HTTP. parse turns it into
 * network configs keyed by id and slot configs keyed by context and slot pair.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.ads.config.data.AdNetworkDefinitionData
import com.obdaro.ads.config.data.AdSlotData
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import java.io.IOException
import java.io.Reader

/**
 * The ad networks of an app and, per context and slot, the order in which they are asked for an ad.
 * A slot the configuration does not define asks no network.
 */
class AdConfiguration(
    val adNetworks: Map<String, AdNetworkConfig>,
    private val slots: Map<Pair<ContextId, SlotId>, SlotConfiguration>
) {

    fun getSlotConfiguration(contextId: ContextId, slotId: SlotId): SlotConfiguration =
        slots[contextId to slotId] ?: SlotConfiguration(emptyList(), emptyMap(), SlotSettings.Empty)

    fun getNativeSettings(contextId: ContextId): SlotSettings.NativeSlotSettings =
        getSlotConfiguration(contextId, SlotId.NATIVE).settings as? SlotSettings.NativeSlotSettings
            ?: SlotSettings.NativeSlotSettings()

    private class Data(
        val networks: List<AdNetworkDefinitionData?>? = null,
        val slots: AdSlotData? = null
    )

    companion object {
        private val GSON = GsonBuilder()
            .registerTypeAdapter(AdNetworkDefinitionData::class.java, AdNetworkDefinitionData.ADAPTER)
            .create()

        @JvmStatic
        fun create(network: OkHttpClient, host: String, appId: String): Observable<AdConfiguration> =
            Observable.fromCallable {
                val request = Request.Builder().url("https://$host/android/$appId/config.json").build()
                network.newCall(request).execute().use { response ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) {
                        throw IOException("Ad configuration request failed with ${response.code()}")
                    }
                    parse(body.charStream())
                }
            }

        @JvmStatic
        fun parse(reader: Reader): AdConfiguration {
            // Empty input makes Gson return null, which is handled as data with no networks and no
            // slots.
            val data = GSON.fromJson(reader, Data::class.java) ?: Data()
            // Null entries and null create results are skipped; with a repeated id, the last
            // network wins.
            val networks = data.networks.orEmpty()
                .mapNotNull { it?.let(AdNetworkConfig.Companion::create) }
                .associateBy { it.id }
            val slots = data.slots?.asFlatList().orEmpty().associate { slot ->
                (slot.contextId to slot.slotId) to SlotConfiguration(
                    slot.data.networkOrder.orEmpty().mapNotNull { networks[it] },
                    slot.data.targeting.orEmpty(),
                    SlotSettings.fromDefinition(slot.data)
                )
            }
            return AdConfiguration(networks, slots)
        }
    }
}
