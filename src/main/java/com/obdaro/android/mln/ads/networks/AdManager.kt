/*
 * Builds ad networks from an ad configuration and creates mediators that try those networks in the
 * order each slot lists them. The init block creates each network with a factory chosen by its
 * network type. The companion create functions are the only way to construct the manager, and
 * addNetwork returns a new manager instead of changing this one. Each mediator gets an ordered
 * list of requests and targeting that includes the slot's own targeting.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import timber.log.Timber

class AdManager private constructor(
    val adConfiguration: AdConfiguration,
    managerConfig: Config,
    baseNetworks: Map<String, AdNetwork> = emptyMap()
) {
    private val adNetworks: Map<String, AdNetwork>
    /**
     * The init block below reads this value, so this declaration has to stay above it, or the init
     * block could not use it.
     */
    private val throwOnError = managerConfig.throwOnError

    data class Config(
        val factories: MutableMap<NetworkType, NetworkFactory> = mutableMapOf(),
        var throwOnError: Boolean = false
    )

    interface NetworkFactory {
        fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork
    }

    /**
     * The new manager has just this one factory and starts from this manager's networks. Networks
     * of this type are created again and replace entries with the same id. Networks of other types
     * find no factory, and because the fresh Config does not throw, they are only logged and their
     * old entries are kept.
     */
    fun addNetwork(networkType: NetworkType, networkFactory: NetworkFactory): AdManager {
        return AdManager(adConfiguration,
            Config(mutableMapOf(networkType to networkFactory)), adNetworks)
    }

    fun createNativeMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<NativeAd> {
        return mediate(contextId, SlotId.NATIVE, targeting,
            AdNetwork.Native::createNativeRequest)
    }

    fun createStreamMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<NativeStreamAd> {
        return mediate(contextId, SlotId.NATIVE, targeting,
            AdNetwork.Stream::createStreamRequest)
    }

    // Builds a waterfall of requests from the slot's network order, skipping networks
    // that are missing, of the wrong kind, or unable to serve the context.
    private inline fun <reified NETWORK: AdNetwork, AD, REQ: AdRequest<AD>>
    mediate(contextId: ContextId, slotId: SlotId, targeting: AdTargeting,
            crossinline create: (NETWORK, ContextId) -> REQ?): AdMediator<AD> {

        val slot = adConfiguration.getSlotConfiguration(contextId, slotId)

        // Order follows networkOrder. For example, with [a, b, c], if b is missing or not a
        // NETWORK, the waterfall holds requests from a and c in that order.
        val waterfall = slot.networkOrder.asSequence()
            .mapNotNull { adNetworks[it.id] as? NETWORK }
            .mapNotNull {
                create(it, contextId)?.also { request ->
                    Timber.d("Created %s request for contextId = %s from network %s",
                        NETWORK::class.java.simpleName, contextId, it)
                } ?: run {
                    Timber.w("AdNetwork %s doesn't support %s ads for contextId %s",
                        it, NETWORK::class.java.simpleName, contextId)
                    null
                }
            }.toList()

        val slotTargeting = targeting.copy(advice = targeting.advice + slot.targeting)
        return AdMediator<AD>(waterfall, slotTargeting).also {
            Timber.i("Created %s mediator for contextId %s slotId %s",
                NETWORK::class.java.simpleName, contextId, slotId)
        }
    }

    companion object {
        @JvmStatic
        fun create(adConfiguration: AdConfiguration, config: Config): AdManager {
            return AdManager(adConfiguration, config)
        }

        /**
         * The block changes a default Config in place, for example by registering factories or
         * setting throwOnError.
         */
        fun create(adConfiguration: AdConfiguration, block: Config.() -> Unit): AdManager {
            val config = Config()
            block(config)
            return AdManager(adConfiguration, config)
        }
    }

    init {
        // Map plus gives the right side priority, so a newly created network replaces a base
        // network with the same id.
        adNetworks = baseNetworks + (adConfiguration.adNetworks.values.map { config ->
            val network = managerConfig.factories[config.type]?.createNetwork(config)
            when (network) {
                null -> {
                    val message = "No Factory found to create network ${config.id} " +
                            "of type ${config.type} for config $config"
                    // When throwOnError is set, a missing factory stops construction. Otherwise
                    // that network is simply left out.
                    if (throwOnError) {
                        throw IllegalStateException(message)
                    } else {
                        Timber.e(message)
                        null
                    }
                }
                else -> {
                    Timber.d("Created ad network for %s : %s", config.id, network)
                    config.id to network
                }
            }
        }.filterNotNull().toMap())
        Timber.i("Created AdManager with ${adNetworks.size} networks: ${adNetworks.keys}")
    }


}
