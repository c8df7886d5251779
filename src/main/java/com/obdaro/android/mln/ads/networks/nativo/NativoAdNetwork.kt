/*
 * Provides the Nativo stream ad network, which serves ads on category screens only. The factory
 * checks that the config is a NativoConfig and builds the network around its section URLs. Each
 * request picks the section URL for the targeted subcategory and hands it to NativoOnSubscribe,
 * wrapping each result as a NativoStreamAd. SDK dev logging follows the session's debug mode, and
 * requiresTracker tells whether a mediator's waterfall includes a Nativo request.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.networks.AdManager
import com.obdaro.android.mln.ads.networks.AdMediator
import com.obdaro.android.mln.ads.networks.AdNetwork
import com.obdaro.android.mln.ads.networks.AdRequest
import com.obdaro.android.mln.ads.networks.AdTargeting
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.session.MLNSession
import com.google.common.base.MoreObjects

import net.sydalor.sdk.NativoSDK

import rx.Observable

class NativoAdNetwork(val config: AdNetworkConfig.NativoConfig) : AdNetwork.Stream {
    override fun createStreamRequest(contextId: ContextId): AdRequest.Stream? = when (contextId) {
        // Every category request gets the full subcategory-to-section-URL map from the config.
        ContextId.CATEGORY -> NativoAdRequest(config.sectionUrls)
        else -> null
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("config", config)
                .toString()
    }

    class NativoAdRequest(
            val sectionUrlMap: Map<String, String>
    ) : AdRequest.Stream() {
        override fun requestAd(context: Context, targeting: AdTargeting): Observable<NativeStreamAd> {
            // The session lookup and logging switch happen at call time, not at subscription.
            val session = MLNSession.getExistingInstance(context)
            isLoggingEnabled = session.inDebugMode()
            // If the subcategory id has no section URL, an error Observable is returned at once
            // and no Nativo request is made.
            return NativoOnSubscribe.requestAd(context, sectionUrlMap[targeting.subcategoryId] ?: return Observable.error<NativeStreamAd>(IllegalStateException("Unable to request Nativo ad, No section url defined for subcategory id ${targeting.subcategoryId}")))
                    .map { NativoStreamAd(it) }
        }
    }

    companion object {
        @JvmField
        val FACTORY = object : AdManager.NetworkFactory {
            override fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork {
                // Test advertisements are turned off whenever a network is created.
                NativoSDK.enableTestAdvertisements(false)
                // A config of any other type fails here rather than producing a network.
                return NativoAdNetwork(networkConfig as? AdNetworkConfig.NativoConfig ?: throw IllegalStateException("Unable to create nativo network from config $networkConfig"))
            }
        }

        var isLoggingEnabled : Boolean
            get() = NativoSDK.isDevLogsEnabled()
            set(value) {
                // The SDK is only called when the requested state differs from the current one.
                if (NativoSDK.isDevLogsEnabled() != value) {
                    NativoSDK.enableDevLogs(value)
                }
            }

        fun requiresTracker(requester: AdMediator<*>): Boolean {
            // True as soon as any waterfall entry is a Nativo request; an empty waterfall gives
            // false.
            return requester.waterfall.any {it is NativoAdNetwork.NativoAdRequest }
        }
    }
}
