/*
 * Runs an ordered waterfall of ad requests and emits the ads of the first request that yields any.
 * Unless crashOnFailure is set, each request is wrapped in SafeAdRequest, whose failure flags last
 * as long as this mediator.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context

import rx.Observable

import timber.log.Timber

class AdMediator<AD>(val waterfall: List<AdRequest<AD>>,
                     val targeting: AdTargeting,
                     private val crashOnFailure: Boolean = false) {

    /**
     * Built once and reused, so a request that failed stays skipped on later calls to request.
     */
    private val shutoffOnErrorWaterfall by lazy {
        waterfall.map { AdRequest.SafeAdRequest(it) }
    }

    fun request(context: Context): Observable<AD> {
        // This local shadows the property. With crashOnFailure, an error from any request ends the
        // whole chain instead of falling through to the next one.
        val waterfall = when {
            crashOnFailure -> waterfall
            else           -> shutoffOnErrorWaterfall
        }

        Timber.d("Requesting ad against waterfall %s (crashOnFailure=%B) %s",
                 this.waterfall,
                 crashOnFailure,
                 targeting)
        // Each request is only subscribed to when all earlier ones completed without an ad
        return waterfall.fold(Observable.empty<AD>()) { flow, request ->
            flow.switchIfEmpty(Observable.defer {
                Timber.d("Requesting ad from %s", request)
                @Suppress("UNCHECKED_CAST")
                (request.requestAd(context, targeting) as Observable<AD>)
            })
        }.doOnNext { Timber.d("Filled ad request with ad %s", it) }
                .doOnCompleted { Timber.d("AdMediation chain completed") }
    }
}
