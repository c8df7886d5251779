/*
 * Wraps a GoogleMap so that camera target, zoom and a single marker can be read and written as
 * properties. map must be assigned before any of them is touched.
 */
package com.obdaro.android.mln.app.onboarding.utils

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMapController {
    private var marker: Marker? = null
    lateinit var map: GoogleMap

    var camera: LatLng
        get() = map.cameraPosition.target
        set(location) = map.moveCamera(CameraUpdateFactory.newLatLng(location))

    var markerPosition: LatLng?
        get() = marker?.position
        set(position) {
            // Only one marker exists at a time, and assigning null just removes it.
            marker?.remove()
            marker = position?.let { map.addMarker(MarkerOptions().position(it)) }
        }

    var zoom: Float
        get() = map.cameraPosition.zoom
        set(zoom) = map.moveCamera(CameraUpdateFactory.zoomTo(zoom))
}
