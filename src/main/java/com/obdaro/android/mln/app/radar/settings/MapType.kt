/*
 * Map styles offered by the settings dialog and stored by name in RadarSettings.
 */
package com.obdaro.android.mln.app.radar.settings

enum class MapType {
	STANDARD, HYBRID, SATELLITE
}
