/*
 * Looks up weather channels near a location through the geo lookup and hands the collected list to
 * a Receiver on the Android main thread. Impl keeps one Subscription that searchByGeo and cancel
 * share, and passes itself to KeyedSingleSubscriber together with the receiver as the callback
 * target.
 */
package com.obdaro.android.mln.app.onboarding.interactor

import android.location.Location
import com.obdaro.android.tools.rx.KeyedSingleSubscriber
import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

interface ChannelSearchInteractor {
    fun searchByGeo(location: Location, receiver: Receiver)
    fun cancel()

    class Impl(
            private val discovery: ChannelGeoLookup<WeatherContentChannel>
    ) : ChannelSearchInteractor, KeyedSingleSubscriber.Receiver<Receiver, List<WeatherContentChannel>> {
        private var subscription: Subscription? = null

        override fun searchByGeo(location: Location, receiver: Receiver) {
            // Starting a new search drops the previous one, so its receiver never hears back.
            subscription?.unsubscribe()
            subscription = discovery.lookupChannelByGeo(location.latitude, location.longitude)
                    .observeOn(AndroidSchedulers.mainThread())
                    .toList().toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver))
        }

        override fun cancel() {
            subscription?.unsubscribe()
        }

        override fun onSuccess(key: Receiver?, value: List<WeatherContentChannel>?) {
            key?.onChannelsFound(value ?: emptyList())
        }

        override fun onError(key: Receiver?, throwable: Throwable?) {
            Timber.w(throwable, "Failed to resolve nearby channels")
            // A failure reaches the receiver as an empty list, the same result as finding no
            // channels.
            key?.onChannelsFound(emptyList())
        }
    }

    interface Receiver {
        fun onChannelsFound(channels: List<WeatherContentChannel>)
    }
}
