/*
 * Drives a WeatherMapExt from the MapController properties, so callers only assign values and each
 * setter or change observer turns the new value into calls on the map. Animation, the primary
 * layer and the secondary layers use observable delegates that act after the stored value changes.
 * Opacity keeps its own copy, while the legend, map type and camera are read straight from the
 * map.
 */
package com.obdaro.android.mln.app.radar.barons

import com.bradanor.velocityweather.Map.WeatherMap
import com.bradanor.velocityweather.Map.WeatherMapExt
import com.obdaro.android.mln.app.radar.settings.MapType
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import kotlin.properties.Delegates
import timber.log.Timber

class WeatherMapExtController(val mapExt: WeatherMapExt,
                              val animationLoadingProgressListener: WeatherMap.AnimationLoadingProgressListener) : MapController {
    /**
     * The observer runs on every assignment, even of the same value, so assigning true twice calls
     * startAnimation twice; refresh is turned off while animating.
     */
    override var isAnimating: Boolean by Delegates.observable(false) { _, _, animating ->
        Timber.d("Settings isAnimating to %B", animating)
        if (animating) {
            mapExt.refreshPeriod = 0
            mapExt.startAnimation(animationLoadingProgressListener)
        } else {
            mapExt.refreshPeriod = savedRefreshPeriod
            mapExt.stopAnimation()
        }
    }

    /**
     * Starts at NoLayer, so the first real assignment removes NoLayer and adds the new layer;
     * assigning the same layer again does nothing, and the old layer always leaves before the new
     * one is added.
     */
    override var primaryLayer: BaronsLayer by Delegates.observable(BaronsLayer.NoLayer as BaronsLayer) { _, oldLayer, layer ->
        if (oldLayer != layer) {
            Timber.d("Changing primary layer from %s (%s) -> %s (%s)",
                    oldLayer.label, oldLayer.code,
                    layer.label, layer.code)
            oldLayer.removeLayer(mapExt)
            layer.addLayer(mapExt)
        }
    }

    override var secondaryLayers: Set<BaronsLayer> by Delegates.observable(emptySet()) { _, oldLayers, layers ->
        if (oldLayers != layers) {
            // Only the difference is applied: old {A, B} and new {B, C} removes A and adds C,
            // while B stays on the map.
            val removedLayers = oldLayers - layers
            removedLayers.forEach {
                Timber.d("removing secondary layer %s (%s)", it.label, it.code)
                it.removeLayer(mapExt)
            }
            layers.minus(oldLayers).forEach {
                Timber.d("adding secondary layer %s (%s)", it.label, it.code)
                it.addLayer(mapExt)
            }
        }
    }

    override var opacity: Float
        get() = _opacity
        set(value) {
            Timber.d("setting opacity to %s", value)
            // The getter reads this cached value, not the map, and the 0.7 default reaches the map
            // only after a first assignment.
            _opacity = value
            mapExt.setLayersOpacity(value)
        }

    override var isLegendShowing: Boolean
        get() = mapExt.isLegendViewVisible
        set(showing) {
            Timber.d("Setting legend showing to %B", showing)
            if (showing) {
                mapExt.showLegendView()
            } else {
                mapExt.hideLegendView()
            }
        }

    override var mapType: MapType
        get() = when (mapExt.mapType) {
            GoogleMap.MAP_TYPE_NORMAL -> MapType.STANDARD
            GoogleMap.MAP_TYPE_SATELLITE -> MapType.SATELLITE
            GoogleMap.MAP_TYPE_HYBRID -> MapType.HYBRID
            else -> throw IllegalStateException("Unknown map type ${mapExt.mapType}")
        }
        set(value) {
            Timber.d("Setting maptype to %s", value)
            val type: Int =
                    when (value) {
                        MapType.HYBRID -> GoogleMap.MAP_TYPE_HYBRID
                        MapType.STANDARD -> GoogleMap.MAP_TYPE_NORMAL
                        MapType.SATELLITE -> GoogleMap.MAP_TYPE_SATELLITE
                    }
            mapExt.mapType = type
        }


    override var camera: CameraPosition
        get() = mapExt.cameraPosition
        set(camera) {
            Timber.d("moving camera to %s @ zoom %.2f", camera.target, camera.zoom)
            // Only target and zoom are passed on, so the bearing and tilt of the given position
            // are not applied.
            mapExt.moveCamera(camera.target, camera.zoom)
        }

    /**
     * Restored when animation stops; it is not read back from the map, so any earlier refresh
     * period becomes 5.
     */
    private val savedRefreshPeriod: Int = 5

    private var _opacity: Float = 0.7f
}
