/*
 * Connects the presenter's view callbacks to a RadarConditionsView and a GoogleMapMarkerManager.
 * Marker positions go to the marker manager, condition data is bound onto the view, and a forecast
 * request starts WeatherFragmentActivity from the view's own context. The listener lives on the
 * view itself, and isShowing switches the view between visible and gone.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.support.transition.TransitionManager
import android.view.View
import com.obdaro.android.mln.app.activity.WeatherFragmentActivity
import com.google.android.gms.maps.model.LatLng
import kotlin.properties.Delegates

class RadarConditionsViewHolder(
    val conditionsView: RadarConditionsView,
    val googleMarkerManager: GoogleMapMarkerManager
) : WeatherConditionsPresenter.View {
    var listener: RadarConditionsView.ConditionsListener?
        get() = conditionsView.listener
        set(value) {
            conditionsView.listener = value
        }

    /**
     * Starts at false without touching the view, and visibility is written only when the value
     * actually changes, so assigning false first leaves the view's initial visibility as it is.
     */
    var isShowing : Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            conditionsView.visibility = when(new) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }

    }

    fun onDestroy() {
        // Goes through the listener property, so this clears the view's own listener field.
        this.listener = null
    }

    override fun setMarker(position: LatLng?, animate: Boolean) {
        // A null position clears the marker instead of moving it.
        position?.let {
            googleMarkerManager.setMarker(position, animate)
        } ?: googleMarkerManager.clearMarker(animate)
    }

    override fun setConditions(conditions: WeatherConditionsPresenter.CurrentConditions?, animate: Boolean) {
        if (animate) {
            // The transition has to begin before binding so the layout changes from bindConditions
            // are animated.
            TransitionManager.beginDelayedTransition(conditionsView)
        }
        conditionsView.bindConditions(conditions)
    }

    override fun openForecast(channelId: String) {
        val context = conditionsView.context
        val forecastIntent = WeatherFragmentActivity.newIntent(context, WeatherFragmentActivity.Feature.FORECAST, channelId)
        context.startActivity(forecastIntent)
    }
}
