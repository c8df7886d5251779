/*
 * Shows at most one position marker on a MapView's Google map, whether or not the map has loaded.
 * The constructor requests the map, and until onMapReady runs, setMarker only caches options in
 * pendingMarker, which onMapReady then adds. Once the map is ready, setMarker and clearMarker
 * replace or remove the marker at once or animated: fadeRemove fades the old one out while dropPin
 * adds the new one above its target and bounces it down.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.animation.BounceInterpolator
import com.obdaro.android.mln.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.ixrotor.android.mln.kotlin.extensions.onStop
import timber.log.Timber

class GoogleMapMarkerManager(mapView: MapView) : OnMapReadyCallback {

    /**
     * Start height of a dropped pin above its target in screen pixels, truncated to whole pixels.
     */
    private val dropHeightPx = mapView.context.resources.getDimension(R.dimen.google_map_marker_drop_height).toInt()
    private var pendingMarker: MarkerOptions? = null
    private var marker: Marker? = null
    /**
     * Set only in onMapReady; googleMap is read only while this is true, so the lateinit field is
     * never read unassigned.
     */
    private var isReady: Boolean = false
    private lateinit var googleMap: GoogleMap

    init {
        mapView.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap == null) {
            throw IllegalStateException("onMapReady called with a null google map object")
        } else {
            this.googleMap = googleMap
            isReady = true
            // The current marker is removed before the cached one is added, so no more than one
            // stays on the map.
            marker?.remove()
            marker = pendingMarker?.let { googleMap.addMarker(it) }
        }
    }

    fun setMarker(position: LatLng, animate: Boolean) {
        val markerOptions = MarkerOptions()
                .position(position)
                .draggable(false)
                .flat(false)
                .zIndex(Float.MAX_VALUE)
        if (!isReady) {
            // The map is not ready, cache marker options until callback
            pendingMarker = markerOptions
            marker = null
        } else {
            // The map is ready, we can set the marker right away.
            pendingMarker = null
            // On the animated path the old marker is still fading while the new one is already
            // stored here, so later calls only act on the new marker.
            marker = when {
                animate -> {
                    marker?.let { fadeRemove(it) }
                    dropPin(googleMap, markerOptions)
                }
                else -> {
                    marker?.remove()
                    googleMap.addMarker(markerOptions)
                }
            }
        }
    }

    fun clearMarker(animate: Boolean) {
        if (isReady) {
            if (animate) {
                marker?.let { fadeRemove(it) }
            } else {
                marker?.remove()
            }
        }
        // Clearing before the map is ready also drops the cached options, so onMapReady then adds
        // nothing.
        pendingMarker = null
        marker = null
    }

    private fun fadeRemove(marker: Marker) {
        // Fade the marker out and remove it once, when the animation stops
        var removed = false
        ObjectAnimator.ofFloat(marker, "alpha", 1f, 0f).apply { duration = 100 }
                .onStop {
                    if (!removed) {
                        marker.remove()
                    }
                    removed = true
                }
                .start()
    }

    private fun dropPin(googleMap: GoogleMap, options: MarkerOptions): Marker {
        val endLatLng = options.position
        val screenLocation = googleMap.projection.toScreenLocation(endLatLng)
        // The target point is moved up dropHeightPx on screen and turned back into a LatLng, so
        // the start sits that many pixels above the target at the current zoom.
        screenLocation.offset(0, -dropHeightPx)
        val startLatLng = googleMap.projection.fromScreenLocation(screenLocation)
        val dy = endLatLng.latitude - startLatLng.latitude

        Timber.i("drop pin at $endLatLng, start at $startLatLng for dropHeight of $dropHeightPx")

        // This changes the caller's options to the start position before the marker is added.
        options.position(startLatLng)
        val marker = googleMap.addMarker(options)

        val dropPin = ValueAnimator().apply {
            duration = 330
            interpolator = BounceInterpolator()
            setFloatValues(0f, 1f)
            // Only latitude moves, by the bounce-shaped fraction of dy; with start 10.002, end
            // 10.0 and fraction 0.5 the marker is at 10.001.
            addUpdateListener { anim ->
                val newPosition = LatLng(startLatLng.latitude + (dy * anim.animatedFraction), endLatLng.longitude)
                marker.position = newPosition
            }
        }

        val fadeIn = ObjectAnimator.ofFloat(marker, "alpha", 0f, 1f).apply { duration = 100 }

        // The 330 ms drop and 100 ms fade-in start together, and the marker is returned before
        // either ends.
        AnimatorSet().apply { playTogether(dropPin, fadeIn) }.start()

        return marker
    }

}
