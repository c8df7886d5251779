/*
 * Finds the weather channel for a coordinate and then asks the weather service for that channel's
 * current conditions. The result is delivered on the Android main thread. Each new request
 * unsubscribes the previous one, so only one lookup is live per instance. A failure is logged and
 * reported to the listener as null.
 */
package com.obdaro.android.mln.app.interactor

import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData
import com.obdaro.mlndata.weather.service.WeatherService

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

interface ConditionsInteractor {
    fun getConditionsForLocation(latitude: Double, longitude: Double, listener: OnConditions)
    fun cancel()

    interface OnConditions {
        fun onConditions(conditionsData: CurrentConditionData?)
    }

    class Impl(val lookupService: ChannelGeoLookup<WeatherContentChannel>,
               val weatherService: WeatherService) : ConditionsInteractor {

        private var subscription: Subscription? = null

        override fun getConditionsForLocation(latitude: Double, longitude: Double, listener: OnConditions) {
            // Dropping the earlier request keeps a slow older lookup from calling its listener
            // after a newer one was started.
            subscription?.unsubscribe()
            // first() uses only the first channel found; toSingle() errors if the service emits no
            // conditions or more than one, and that error reaches the null path below.
            subscription = lookupService.lookupChannelByGeo(latitude, longitude).first()
                    .flatMap { weatherService.getCurrentConditions(it.channelId) }
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        listener.onConditions(it)
                    }, {
                        Timber.w("Failed to get conditions for %f,%f : %s", latitude, longitude, it)
                        // Any failure still calls the listener, with null, so callers must handle
                        // missing conditions.
                        listener.onConditions(null)
                    })
        }

        override fun cancel() {
            // After cancel, neither the success nor the failure callback runs for the pending
            // request.
            subscription?.unsubscribe()
        }

    }
}
