/*
 * Supplies the in-house ad network that serves one app-open native ad and stream ads for the front
 * page and category screens. The network maps a ContextId to a request object, or to null when it
 * has nothing for that screen. Each request builds an MlnAdRequest when subscribed, fetches it on
 * the IO scheduler, and wraps only the first returned ad. An unfilled response completes empty
 * rather than with an error.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.adagogo.MlnAdRequest
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.data.ads.mlnads.MlnNativeAd

import rx.Observable
import rx.lang.kotlin.toSingletonObservable
import rx.schedulers.Schedulers

class MlnAdNetwork : AdNetwork.Native, AdNetwork.Stream {
    class Factory : AdManager.NetworkFactory {
        /**
         * The passed config is ignored; every network built here is identical.
         */
        override fun createNetwork(networkConfig: AdNetworkConfig): MlnAdNetwork {
            return MlnAdNetwork()
        }
    }

    /**
     * Only APP_OPEN gets a native request; any other context yields null.
     */
    override fun createNativeRequest(contextId: ContextId): AdRequest.Native? = when (contextId) {
        ContextId.APP_OPEN -> AppOpenRequest()
        else -> null
    }

    override fun createStreamRequest(contextId: ContextId): AdRequest.Stream? = when (contextId) {
        // Front page and category screens map to different ad types but share the same
        // StreamRequest logic.
        ContextId.FRONT_PAGE -> StreamRequest(MlnAdType.MOBILE_FRONT_BOX)
        ContextId.CATEGORY -> StreamRequest(MlnAdType.FEED)
        else -> null
    }

    class AppOpenRequest : AdRequest.Native() {
        override fun requestAd(context: Context, targeting: AdTargeting): Observable<NativeAd> {
            // defer postpones building and fetching the request until subscription, so the
            // blocking getResponse runs on the IO scheduler chosen below.
            return Observable.defer {
                val request = MlnAdRequest.createRequest(MlnAdType.MOBILE_OPEN, EMPTY_ADVICE, targeting.location)
                val response = request.getResponse(context)
                if (response.wasFilled()) {
                    // Only the first ad of a filled response is used; any further ads are dropped.
                    MlnNativeAd.AppOpenAd(response.ads[0]).toSingletonObservable<NativeAd>()
                } else {
                    Observable.empty()
                }
            }.subscribeOn(Schedulers.io())
        }
    }

    class StreamRequest(val adType: MlnAdType) : AdRequest.Stream() {
        override fun requestAd(context: Context, targeting: AdTargeting): Observable<NativeStreamAd> {
            return Observable.defer {
                // Targeting values are sent as advice under the catId and feedId keys.
                val advice = mapOf(
                        "catId" to targeting.categoryId,
                        "feedId" to targeting.subcategoryId
                )
                val request = MlnAdRequest.createRequest(adType, advice, targeting.location)
                val response = request.getResponse(context)
                val filledAd = if (response.wasFilled()) response.ads[0] else null
                when(adType) {
                    MlnAdType.FEED, MlnAdType.MOBILE_FRONT_BOX -> {
                        filledAd?.let{MlnNativeAd.StreamAd(it)}?.let{it.toSingletonObservable<NativeStreamAd>()} ?: Observable.empty()
                    }
                    else -> throw IllegalStateException("Unknown ad type : $adType")
                }
            }.subscribeOn(Schedulers.io())
        }
    }

    companion object {
        // App-open requests carry no targeting advice
        private val EMPTY_ADVICE : Map<String, String> = mapOf()
    }
}
