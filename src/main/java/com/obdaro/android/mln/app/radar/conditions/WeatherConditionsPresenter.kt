/*
 * Tracks the conditions lookup for a map location as a small state machine and pushes each change
 * to a view held through WeakRef. setLocation moves to Idle or LookingUpConditions and then
 * cancels or starts the interactor, whose onConditions callback turns a pending lookup into
 * ConditionsFound. changeState makes only the view calls that a transition needs. attach replays
 * the current state without animation, so a newly attached view catches up.
 */
package com.obdaro.android.mln.app.radar.conditions

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.interactor.ConditionsInteractor
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class WeatherConditionsPresenter(
    val interactor: ConditionsInteractor,
    val weatherState: CurrentWeatherState
) : ConditionsInteractor.OnConditions {
    /**
     * Every call through viewRef uses ?., so state changes made while no view is attached update
     * viewState only.
     */
    private var viewRef: View? by WeakRef()
    private var viewState : State = State.Idle

    data class CurrentConditions(val name: String, val iconUrl: String, val temperature: Int)

    sealed class State {
        /**
         * Only the two lookup states carry a location; Idle gives null, which the view treats as
         * clearing the marker.
         */
        fun getMarkerLocation(): LatLng? = when(this) {
            is ConditionsFound -> location
            is LookingUpConditions -> location
            else -> null
        }

        object Idle : State()

        data class LookingUpConditions(val location: LatLng) : State()

        data class ConditionsFound(
            val location: LatLng,
            val locationName: String,
            val channelId: String,
            val iconUrl: String,
            val imperialTemp: Int,
            val metricTemp: Int
        ) : State()

    }

    fun attach(view: View) {
        this.viewRef = view
        // Outside ConditionsFound this is null, so the view's conditions are cleared.
        val conditions = (viewState as? State.ConditionsFound)?.toCurrentConditions()
        view.setMarker(viewState.getMarkerLocation(), false)
        view.setConditions(conditions, false)
    }
    fun detach() {
        this.viewRef = null
    }

    /**
     * fromUser becomes the animate flag for the resulting view updates.
     */
    fun setLocation(location: LatLng?, fromUser: Boolean) {
        if (location == null) {
            changeState(State.Idle, fromUser)
            interactor.cancel()
        } else {
            changeState(State.LookingUpConditions(location), fromUser)
            // Passes this presenter as the callback, so the result arrives in onConditions.
            interactor.getConditionsForLocation(location.latitude, location.longitude, this)
        }
    }

    /**
     * Does nothing unless conditions were found and a view is attached.
     */
    fun openCurrentConditions() {
        (viewState as? State.ConditionsFound)
            ?.let { viewRef?.openForecast(it.channelId) }
    }

    override fun onConditions(conditionsData: CurrentConditionData?) {
        // If a location was being looked up, update that state
        val newState = when {
            // A null result returns to Idle from any state, clearing the marker and conditions.
            conditionsData == null ->  State.Idle
            viewState is State.LookingUpConditions -> {
                // The location comes from the pending lookup, not from the data:
                // LookingUpConditions(L) plus data named X gives ConditionsFound(L, X, ...). In
                // any other state the result is ignored.
                val (location) = viewState as State.LookingUpConditions
                State.ConditionsFound(
                    location = location,
                    locationName = conditionsData.location.name,
                    channelId = conditionsData.location.id,
                    iconUrl = conditionsData.conditions.icon.url,
                    imperialTemp = conditionsData.temperature.fahrenheitTemp.toInt(),
                    metricTemp = conditionsData.temperature.celsiusTemp.toInt()
                )
            }
            else -> viewState
        }


        // Results are always applied with animation.
        changeState(newState, true)
    }

    private fun changeState(newState: State, animate: Boolean) {
        // True means the new state equals the current one, and the assignment is skipped.
        var needsSet = false
        when {
            // don't bother changing anything
            newState == viewState -> needsSet = true
            // The equal-state check runs first, so going from Idle to Idle makes no view calls.
            newState == State.Idle -> {
                viewRef?.apply {
                    setMarker(null, animate)
                    setConditions(null, animate)
                }
            }
            // Only the conditions change here; the marker set during LookingUpConditions stays.
            newState is State.ConditionsFound -> {
                viewRef?.setConditions(newState.toCurrentConditions(), animate)
            }
            newState is State.LookingUpConditions -> {
                // Only the marker moves; conditions shown from an earlier result stay until the
                // next result or Idle.
                viewRef?.setMarker(newState.location, animate)
            }
        }

        // The state is stored even with no view attached, so attach can replay it later.
        if (!needsSet) {
            viewState = newState
        } else {
            Timber.v("Ignoring change state with same state")
        }
    }

    /**
     * The unit is read at conversion time, so attach or a new result picks up a changed setting.
     * For example, METRIC with metricTemp 21 shows 21.
     */
    private fun State.ConditionsFound.toCurrentConditions() = CurrentConditions(
        name = locationName,
        iconUrl = iconUrl,
        temperature = when(weatherState.temperatureUnit) {
            null -> imperialTemp // default to imperial temp if units are missing
            WeatherService.Units.IMPERIAL -> imperialTemp
            WeatherService.Units.METRIC -> metricTemp
        }
    )

    /**
     * A null position or null conditions tells the implementer to clear that part.
     */
    interface View {
        fun setMarker(position: LatLng?, animate: Boolean)
        fun setConditions(conditions: CurrentConditions?, animate: Boolean)
        fun openForecast(channelId: String)
    }

}
