/*
 * Turns ad requests made on the main thread into a stream of ad states. Each context passed to
 * requestAd goes through a subject into flatMap. flatMap asks the mediator for an ad and emits
 * Requesting, then each response, or Idle if the mediator completes empty. The whole stream starts
 * with Idle, and end completes it.
 */
package com.obdaro.android.mln.app.ui.stream.ads

import android.content.Context

import com.obdaro.android.mln.ads.networks.AdMediator
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.tools.data.Preconditions

import rx.Observable
import rx.lang.kotlin.PublishSubject

class AdStateMachine(private val adMediator: AdMediator<NativeStreamAd>) {

    private val bus = PublishSubject<Context>()

    sealed class AdState {
        object Idle : AdState()
        object Requesting : AdState()
        class AdResponse(val ad: NativeStreamAd) : AdState()
    }

    fun observe(): Observable<AdState> {
        // The PublishSubject drops requests made before anyone subscribes here, and flatMap merges
        // overlapping requests, so their states can interleave.
        return bus
                .flatMap { context ->
                    adMediator.request(context)
                            .map { AdState.AdResponse(it) as AdState }
                            .defaultIfEmpty(AdState.Idle)
                            .startWith(AdState.Requesting)

                }
                .startWith(AdState.Idle)
    }

    fun requestAd(context: Context) {
        Preconditions.checkOnMainThread()
        bus.onNext(context)
    }

    fun end() {
        Preconditions.checkOnMainThread()
        bus.onCompleted()
    }
}
