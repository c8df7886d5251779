/*
 * Shows a non-interactive lite-mode Google map for onboarding and, when the theme allows, overlays
 * a circular mask on it. Camera, marker and zoom are properties wrapped by mapGate with the
 * controller's setters. The gate is opened only after onMapReady hands the controller its map.
 * setLocation and the initial zoom write through those wrapped properties. The owner calls
 * onDestroy to destroy the MapView and clear the mask drawable.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.app.onboarding.utils.CircleMaskDrawable
import com.obdaro.android.mln.app.onboarding.utils.GoogleMapController
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.PropertyGate

class GoogleMapVisual(context: Context, savedInstanceState: Bundle?) : OnboardingLocationFragment.MapVisual, OnMapReadyCallback {

    /**
     * Lite mode with the map toolbar disabled.
     */
    private val mapView: MapView = context.let {
      MapView(it, GoogleMapOptions().apply {
        liteMode(true)
        mapToolbarEnabled(false)
      })
    }

    /**
     * Full-size overlay that gets a CircleMaskDrawable background only when the window background
     * resolves to a color.
     */
    private val maskView: View = context.let {
      View(it).apply {
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )
      }
    }

    private val mapGate = PropertyGate()
    private var controller = GoogleMapController()

    private var camera by mapGate.wrap(LatLng(0.0, 0.0), controller::camera)
    private var marker: LatLng? by mapGate.wrap(null, controller::markerPosition)
    private var zoom by mapGate.wrap( 0f, controller::zoom)

    init {
      mapView.onCreate(savedInstanceState)
      mapView.getMapAsync(this)
      // Assigned before the map is ready, so like camera and marker it goes through the gate.
      zoom = 13f
      mapView.isClickable = false
      mapView.isFocusable = false
    }

    fun onDestroy() {
      mapView.onDestroy()
      maskView.background.let {
        if (it is CircleMaskDrawable) {
          it.clear()
        }
      }
    }

    override fun onMapReady(map: GoogleMap) {
      map.uiSettings.apply {
        isMapToolbarEnabled = false
      }

      controller.map = map

      // Opened after controller.map is set so the wrapped properties act on a controller that has
      // a map.
      mapGate.open()

      mapView.context.run {
        val typedValue = TypedValue()
        theme.resolveAttribute(
          android.R.attr.windowBackground,
          typedValue,
          true)

        // only a plain color window background can be used for the circular mask
        if (typedValue.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
          maskView.background = CircleMaskDrawable(typedValue.data)

          // Adds the mask at index 1 of the map's first child, above the view at index 0; skipped
          // if that child is missing or not a ViewGroup.
          mapView.getChildAt(0)?.let { view ->
            (view as? ViewGroup)?.let { container ->
              container.addView(maskView, 1)

            }
          }
        }
      }
    }

    override val view: View
      get() = mapView

    override fun setLocation(latitude: Double, longitude: Double) {
      LatLng(latitude, longitude).let {
        // One point feeds both camera and marker.
        camera = it
        marker = it
      }
    }
  }
