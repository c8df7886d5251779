package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import net.sydalor.sdk.NativoAdData
import net.sydalor.sdk.NativoSDK
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

class NativoOnSubscribe private constructor(val sdk: NativoSDK, val sectionUrl: String) : Observable.OnSubscribe<NativoAdData> {

    override fun call(subscriber: Subscriber<in NativoAdData>) {
        sdk.adContentForSection(sectionUrl, AdListener(subscriber))
    }

    private class AdListener(subscriber: Subscriber<in NativoAdData>) : NativoSDK.NativoInfiniteScrollAdListener, NativoSDK.NativoAdListener {

        private val safeSub : SafeSubscriber<NativoAdData> = SafeSubscriber<NativoAdData>(subscriber)

        override fun nativoInfiniteScrollAdSuccess(nativeAd: NativoAdData?) {
            safeSub.onNext(nativeAd)
            safeSub.onCompleted()
        }

        override fun nativoInfiniteScrollAdFailure(error: Exception?) {
            safeSub.onError(error)
        }

        override fun nativoAdResponseSuccess(adList: List<NativoAdData>?) {
            adList?.forEach { safeSub.onNext(it) }
            safeSub.onCompleted()
        }

        override fun nativoAdResponseFailure(error: Exception?) {
            safeSub.onError(error)
        }


    }

    companion object {

        /**
         * Creates an observable that requests Nativo ads for the given section url.
         * @param context The context used to obtain the Nativo SDK instance
         * @param sectionUrl The URL of the ad section
         * @return an observable that emits the ads of the section
         */
        @JvmStatic
        fun requestAd(context : Context, sectionUrl : String): Observable<NativoAdData> {
            return Observable.just(context)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(NativoSDK::sharedInstance) // the shared instance is obtained on the main thread
                    .flatMap { sdk ->
                        Observable.create(NativoOnSubscribe(sdk, sectionUrl))
                    }
                    .onBackpressureDrop()
        }
    }
}
