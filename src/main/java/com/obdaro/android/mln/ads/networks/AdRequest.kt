/*
 * Defines typed ad requests, covariant in the ad type, with stream and native kinds plus
 * SafeAdRequest, which wraps any request so that errors become empty results.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context

import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeStreamAd

import rx.Observable
import rx.lang.kotlin.onError

import timber.log.Timber

sealed class AdRequest<out K> {
    abstract fun requestAd(context: Context, targeting: AdTargeting): Observable<out K>

    abstract class Stream : AdRequest<NativeStreamAd>()
    abstract class Native : AdRequest<NativeAd>()

    /**
     * Wraps a request so that errors are swallowed and the request is skipped after its first failure.
     */
    class SafeAdRequest<out K>(val request: AdRequest<K>) : AdRequest<K>() {

        // Set on the first error and never reset. It is Volatile so that a failure seen on one
        // thread is visible to later subscriptions on another.
        @Volatile var failed: Boolean = false

        override fun requestAd(context: Context, targeting: AdTargeting): Observable<out K> {
            // Because of defer, the flag is read at subscribe time rather than when requestAd is
            // called, so an Observable built before a failure is still skipped.
            return Observable.defer {
                if (failed) {
                    Timber.d("Skipping request %s because it has failed before", request.javaClass.simpleName)
                    Observable.empty()
                } else {
                    request.requestAd(context, targeting)
                            .onError {
                                Timber.w(it,
                                         "Failure while attempting to request ad from %s",
                                         request.javaClass.simpleName)
                                failed = true
                            }
                            .onErrorResumeNext(Observable.empty())
                }
            }
        }
    }
}
