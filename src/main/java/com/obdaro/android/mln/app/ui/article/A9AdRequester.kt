/*
 * Turns one A9 ad load into an RxJava 1 Single that yields a publisher ad request builder for a
 * fixed size and slot. Calling request wraps LoadOnSubscribe in an Observable. Each subscription
 * builds a DTBAdRequest from the weakly held context and turns the DTBAdCallback result into a
 * single emission or an error. A response is mapped through DTBAdUtil into a builder. Timeouts,
 * SDK failures and a lost context all end in the plain-builder fallback.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import rx.Observable
import rx.Single
import rx.Subscriber
import rx.observers.SafeSubscriber
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class A9AdRequester(adSize: AdSize, slotId: String) {

    /**
     * Built once at construction, so a 320x50 AdSize becomes a 320x50 DTBAdSize for slotId.
     */
    private val adSize = DTBAdSize(adSize.width, adSize.height, slotId)

    fun request(context: Context): Single<PublisherAdRequest.Builder> {
        Timber.d("Making A9 Ad request")
        // The Observable is cold: nothing loads until the Single is subscribed, and each
        // subscription starts its own ad load.
        return Observable.create(LoadOnSubscribe(context, adSize))
                .map { response -> DTBAdUtil.createPublisherAdRequestBuilder(response) }
                .timeout(3, TimeUnit.SECONDS)
                .toSingle()
                // any failure falls back to a plain request builder
                .onErrorReturn { PublisherAdRequest.Builder() }
    }

    private class LoadOnSubscribe(context: Context, val adSize: DTBAdSize) : Observable.OnSubscribe<DTBAdResponse> {
        /**
         * Held weakly so a slow load does not keep the caller's context alive; it is read only
         * once, at subscribe time.
         */
        private val contextRef = WeakReference(context)

        override fun call(subscriber: Subscriber<in DTBAdResponse>) {
            // Wrapping lets at most one terminal event reach downstream, even if the SDK calls
            // back more than once.
            val safeSub = SafeSubscriber(subscriber)
            fun getRequest(context: Context) = DTBAdRequest(context).apply { setSizes(adSize) }
            val request = contextRef.get()?.let(::getRequest)
            // The context is gone, so the load completes without a value instead of erroring.
            if (request == null) {
                if (!safeSub.isUnsubscribed)
                    safeSub.onCompleted()
            } else {
                request.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError?) {
                        Timber.i("Failed to load A9 ad request with error %s", adError?.message)
                        if (!safeSub.isUnsubscribed) {
                            safeSub.onError(RuntimeException(adError?.message ?: "No Error message given"))
                        }
                    }

                    override fun onSuccess(adResponse: DTBAdResponse?) {
                        // A null response is sent as an error, so the map step never receives
                        // null.
                        if (adResponse != null) {
                            Timber.d("A9 Request succeeded with response %s", adResponse)
                            if (!safeSub.isUnsubscribed) {
                                safeSub.onNext(adResponse)
                                safeSub.onCompleted()
                            }
                        } else {
                            Timber.w("A9 Request Succeeded but return a null response")
                            if (!safeSub.isUnsubscribed) {
                                safeSub.onError(RuntimeException("null Ad response received"))
                            }
                        }
                    }
                })
            }
        }
    }
}
