/*
 * Presenter for the radar map screen that keeps layer choices, opacity and map type in
 * RadarSettings and pushes them to a weakly held View. attach pushes the full state to the view,
 * and calls made while no view is attached update only the presenter's own state. Layer changes
 * all go through updateVisibleLayers, which resolves the stored codes via productConfig and
 * notifies the view only about layers that changed. Starting an animation hides the secondary
 * layers, and stopping it brings them back.
 */
package com.obdaro.android.mln.app.radar.barons.mvp

import android.support.annotation.FloatRange
import com.obdaro.android.mln.app.interactor.WeatherStateInteractor
import com.obdaro.android.mln.app.radar.barons.BaronsLayer
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.app.radar.settings.MapType
import com.obdaro.android.mln.app.radar.settings.RadarSettings
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

class BaronsLayerPresenter(
  val productConfig: BaronsProductConfig,

  val radarSettings: RadarSettings,

  val weatherState: WeatherStateInteractor,

  lockedChannelId: String? = null
) {

  interface View {
    fun setMapCenter(center: LatLng)
    fun setOpacity(@FloatRange(from = 0.0, to = 1.0) alpha: Float)
    fun setMapType(mapType: MapType)
    fun setAnimating(isAnimating: Boolean)

    fun openLocationSelect()
    fun openLayerSelection(layerSelect: LayerSelectionData)
    fun openMapSettings(mapType: MapType, opacity: Float)

    fun setPrimaryLayer(primary: BaronsLayer)
    fun setSecondaryLayers(secondary: Set<BaronsLayer>)
  }

  /**
   * Held weakly, so the view may become null without detach being called; every use goes through
   * ?. and the call is skipped when no view is present.
   */
  private var viewRef by WeakRef<View?>(null)

  private var primaryLayer: BaronsLayer = BaronsLayer.NoLayer

  private var secondaryLayers: Set<BaronsLayer> = emptySet()

  /**
   * Starts true so the first attach centers the map, and is set again when a center update arrives
   * while no view is attached.
   */
  private var viewNeedsNewCenter = true

  private var channelCenter: LatLng = currentMapCenter(weatherState)

  /**
   * Resolved once at construction; when present it overrides channelCenter in mapCenter, so
   * requestMapCenterUpdate then leaves the visible center unchanged.
   */
  val lockedLocation: LatLng? = lockedChannelId?.let {
    weatherState.getChannelForId(it).let { LatLng(it.latitude, it.longitude) }
  }

  private val mapCenter
    get() = lockedLocation ?: channelCenter

  private var isSecondaryDisabled = false
  private var isAnimating = false

  fun attach(view: View) {
    viewRef = view
    // Forcing the update publishes both layer sets even if they match the cached ones, because a
    // newly attached view has none of them yet.
    updateVisibleLayers(true)
    if (viewNeedsNewCenter) {
      view.setMapCenter(mapCenter)
      viewNeedsNewCenter = false
    }
    view.setOpacity(radarSettings.opacity)
    view.setMapType(radarSettings.mapType)
    view.setAnimating(isAnimating)
  }

  fun detach() {
    viewRef = null
  }

  fun selectLocation() {
    viewRef?.openLocationSelect()
  }

  fun requestMapCenterUpdate() {
    channelCenter = currentMapCenter(weatherState)
    viewRef?.let {
      it.setMapCenter(mapCenter)
    } ?: run {
      viewNeedsNewCenter = true
    }
  }

  fun setPrimary(primaryCode: String) {
    radarSettings.primaryLayerCode = primaryCode
    updateVisibleLayers(false)
  }

  fun setSecondaryLayers(secondaryCodes: List<String>) {
    radarSettings.secondaryLayerCodes = secondaryCodes.toSet()
    updateVisibleLayers(false)
  }

  fun selectLayers() {
    // Stopping first re-enables the secondary layers, so the dialog opens against the
    // non-animating layer state.
    stopAnimation()
    val allPrimary = productConfig.primaryLayers
    val allSecondary = productConfig.secondary

    val selectedSecondaries = radarSettings.secondaryLayerCodes
    val secondaries = allSecondary.map {
      LayerSelectionData.Selectable(
        isSelected = selectedSecondaries.contains(it.code),
        layer = it
      )
    }

    val layerSelect = LayerSelectionData(
      primaryIndex = allPrimary.indexOf(primaryLayer),
      primaryLayers = allPrimary,
      secondaries = secondaries
    )

    viewRef?.openLayerSelection(layerSelect)
  }

  fun configureMap() {
    viewRef?.openMapSettings(radarSettings.mapType, radarSettings.opacity)
  }

  fun setOpacity(@FloatRange(from = 0.0, to = 1.0) alpha: Float) {
    radarSettings.opacity = alpha
    viewRef?.setOpacity(alpha)
  }

  fun setMapType(mapType: MapType) {
    radarSettings.mapType = mapType
    viewRef?.setMapType(mapType)
  }

  fun toggleAnimation() {
    // secondary layers are hidden while the radar is animating
    isSecondaryDisabled = !isAnimating
    updateVisibleLayers(false)
    isAnimating = !isAnimating
    viewRef?.setAnimating(isAnimating)
  }

  fun stopAnimation() {
    if (isAnimating) toggleAnimation()
  }

  /**
   * Example: a primary code unchanged and one secondary added, with forceViewUpdate false, calls
   * only setSecondaryLayers. Sets are compared by equality, so the order of codes does not matter.
   */
  private fun updateVisibleLayers(forceViewUpdate: Boolean) {
    val updatePrimary = productConfig.getPrimaryLayer(radarSettings.primaryLayerCode)
    val updateSecondary: Set<BaronsLayer> =
        if (isSecondaryDisabled) emptySet() else productConfig.getEnabledSecondaryLayers(radarSettings.secondaryLayerCodes)

    val primaryUpdate = forceViewUpdate || updatePrimary != primaryLayer
    val publishSecondary = forceViewUpdate || updateSecondary != secondaryLayers

    primaryLayer = updatePrimary
    secondaryLayers = updateSecondary

    if (primaryUpdate) viewRef?.setPrimaryLayer(primaryLayer)
    if (publishSecondary) viewRef?.setSecondaryLayers(secondaryLayers)
  }


  private fun currentMapCenter(weatherState: WeatherStateInteractor): LatLng {
    val channel = weatherState.getCurrentChannel()
    return LatLng(channel.latitude, channel.longitude)
  }

  data class LayerSelectionData(
    val primaryIndex: Int,
    val primaryLayers: List<BaronsLayer>,
    val secondaries: List<Selectable>?
  ) {

    data class Selectable(
      val isSelected: Boolean,
      val layer: BaronsLayer
    )
  }
}
