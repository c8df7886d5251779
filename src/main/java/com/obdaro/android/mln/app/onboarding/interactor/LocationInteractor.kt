/*
 * Fetches one device location from ObservableLocationService, passing along the injected time and
 * unit, and delivers it to a Receiver on the main thread. Impl keeps a single Subscription, so
 * each getLocation call replaces the pending one. Results and failures arrive through onSuccess
 * and onError, with the receiver as key.
 */
package com.obdaro.android.mln.app.onboarding.interactor

import android.annotation.SuppressLint
import android.location.Location
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.tools.rx.KeyedSingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

interface LocationInteractor {
    fun getLocation(receiver: Receiver)

    class Impl(
            private val service: ObservableLocationService,
            private val time: Int,
            private val unit: TimeUnit
    ) : LocationInteractor, KeyedSingleSubscriber.Receiver<LocationInteractor.Receiver, Location> {
        private var subscription: Subscription? = null

        @SuppressLint("MissingPermission")
        override fun getLocation(receiver: Receiver) {
            subscription?.unsubscribe()
            subscription = service.getLocation(time, unit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver))
        }

        override fun onSuccess(key: Receiver?, value: Location?) {
            key?.onLocation(value)
        }

        override fun onError(key: Receiver?, throwable: Throwable?) {
            Timber.w(throwable, "Failed to resolve location")
            key?.onLocation(null)
        }
    }

    interface Receiver {
        fun onLocation(location: Location?)
    }
}
