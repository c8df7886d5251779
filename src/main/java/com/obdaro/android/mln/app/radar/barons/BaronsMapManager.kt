/*
 * Drives a weather map view for MapController callers. It wraps the view in a WeatherMapExt and
 * hands that to a WeatherMapExtController, and each map property is delegated to the controller
 * through one of two PropertyGates. The ready callback opens the gate for map type and camera. The
 * load callback opens the gate for the layer, legend, animation and opacity properties and
 * registers this object for the delegate and product-instance callbacks. Timeline and loading
 * callbacks update the progress bar and report play/stop changes to onAnimationChangedListener.
 */
package com.obdaro.android.mln.app.radar.barons

import android.widget.ProgressBar

import com.bradanor.velocityweather.Core.ProductInstance
import com.bradanor.velocityweather.Map.Layer
import com.bradanor.velocityweather.Map.WeatherMap
import com.bradanor.velocityweather.Map.WeatherMapExt
import com.bradanor.velocityweather.Map.WeatherMapView
import com.obdaro.android.mln.app.radar.settings.MapType
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.PropertyGate

import timber.log.Timber

class BaronsMapManager(mapView: WeatherMapView, val animationProgress: ProgressBar) :
        MapController, WeatherMap.OnCreateWeatherMapListener, WeatherMap.OnWeatherMapDelegate,
        WeatherMap.AnimationLoadingProgressListener, WeatherMap.OnWeatherMapProductInstancesListener {

    val mapExt: WeatherMapExt = WeatherMapExt(mapView, mapView.context, this)
    private val controller: WeatherMapExtController = WeatherMapExtController(mapExt, this)

    private val onLoadGate: PropertyGate = PropertyGate()
    private val onReadyGate: PropertyGate = PropertyGate()

    /**
     * Last playing state seen from the timeline; it is compared with each new state so the
     * listener hears only transitions.
     */
    private var lastStateIsPlaying = false
    var onAnimationChangedListener: ((isAnimating: Boolean) -> Unit)? = null

    override var isLegendShowing: Boolean by onLoadGate.wrap(false, controller::isLegendShowing)
    override var isAnimating: Boolean by onLoadGate.wrap(false, controller::isAnimating)
    override var mapType: MapType by onReadyGate.wrap(MapType.STANDARD, controller::mapType)
    override var primaryLayer: BaronsLayer by onLoadGate.wrap(BaronsLayer.NoLayer, controller::primaryLayer)
    override var secondaryLayers: Set<BaronsLayer> by onLoadGate.wrap(emptySet(), controller::secondaryLayers)
    override var camera: CameraPosition by onReadyGate.wrap(CameraPosition.fromLatLngZoom(LatLng(0.0, 0.0), 1f), controller::camera)
    override var opacity: Float by onLoadGate.wrap(0.66f, controller::opacity)

    fun isMapLoaded(): Boolean {
        return mapExt.isLoaded
    }

    fun setViewport(target: LatLng, zoom: Float) {
        // Goes through the camera property, so it uses the same ready-gated delegate as direct
        // camera writes.
        camera = CameraPosition.fromLatLngZoom(target, zoom)
    }

    fun setOnLongClickListener(listener: WeatherMap.OnWeatherMapLongClickListener?) {
        mapExt.setOnWeatherMapLongClickListener(listener)
    }

    override fun onWeatherMapReady() {
        Timber.i("Barons weather map is now ready - $this")
        mapExt.refreshPeriod = 5
        onReadyGate.open()
    }

    override fun onWeatherMapLoaded(throwable: Throwable?) {
        // On failure the method returns before opening the load gate or registering the callbacks,
        // so the load-gated properties never see an open gate.
        if (throwable != null) {
            Timber.e(throwable, "Barons weather map failed to load")
            return
        }
        Timber.i("Barons weather map is now loaded")
        mapExt.setOnWeatherMapDelegate(this)
        mapExt.setOnWeatherMapProductInstancesListener(this)
        onLoadGate.open()
    }

    override fun onProductInstancesUpdate(layer: Layer?, productInstances: List<ProductInstance?>?) {
        // When the property says animating but the timeline has not yet reported playing, true is
        // assigned again through the load-gated delegate.
        if (isAnimating && !lastStateIsPlaying) {
            isAnimating = true
        }
    }

    override fun onProgressChanged(progress: Int) {
        // Secondary progress shows frame loading, while the timeline callback drives the primary
        // progress.
        animationProgress.secondaryProgress = progress
    }

    override fun onTimelineStateChanged(state: Int, instance: ProductInstance?, progress: Int) {
        // timeline states 0 and 1 both count as playing
        val playing = state == 0 || state == 1
        if (playing) {
            animationProgress.setProgress(progress)
        }

        // States 0 then 1 are both playing, so only the first fires the listener; a later state
        // such as 2 fires it once with false.
        if (playing != lastStateIsPlaying) {
            lastStateIsPlaying = playing
            onAnimationChangedListener?.invoke(playing)
        }
    }

}
