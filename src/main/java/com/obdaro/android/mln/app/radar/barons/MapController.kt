/*
 * Declares the map state a controller exposes as mutable properties, including the chosen primary
 * and secondary BaronsLayers.
 */
package com.obdaro.android.mln.app.radar.barons

import com.obdaro.android.mln.app.radar.settings.MapType
import com.google.android.gms.maps.model.CameraPosition

interface MapController {
    var camera: CameraPosition
    var mapType: MapType
    var opacity: Float
    var primaryLayer: BaronsLayer
    var secondaryLayers: Set<BaronsLayer>
    var isAnimating: Boolean
    var isLegendShowing: Boolean
}
