/*
 * Defines the radar display settings and two implementations. Preferences reads and writes each
 * value in a private SharedPreferences file named after the interface, using KEYS names as keys,
 * with a default when a key is absent. Its setters commit asynchronously through apply. FakeRadar
 * keeps the same values in an in-memory map through property delegation, seeded with fixed values.
 */
package com.obdaro.android.mln.app.radar.settings

import android.content.Context
import android.content.SharedPreferences

interface RadarSettings {
	var opacity: Float
	var mapType: MapType
	var primaryLayerCode: String?
	var secondaryLayerCodes: Set<String>

	class Preferences (val prefs: SharedPreferences) : RadarSettings {
		private enum class KEYS {
			OPACITY, MAP_TYPE, PRIMARY_LAYER, SECONDARY_LAYER_LIST
		}
		companion object {
			@JvmStatic fun from(context: Context) : Preferences =
					Preferences(context.getSharedPreferences(RadarSettings::class.java.canonicalName, Context.MODE_PRIVATE))
		}
		// An absent key reads as 0.66, so a fresh install starts partly transparent.
		override var opacity: Float
			get() = prefs.getFloat(KEYS.OPACITY.name, 0.66f)
			set(value) = prefs.edit().putFloat(KEYS.OPACITY.name, value).apply()
		// Stored as the enum name; an absent key gives STANDARD, while a stored name that no
		// longer matches a constant makes valueOf throw.
		override var mapType: MapType
			get() = prefs.getString(KEYS.MAP_TYPE.name, null)?.let { MapType.valueOf(it) } ?: MapType.STANDARD
			set(value) = prefs.edit().putString(KEYS.MAP_TYPE.name, value.name).apply()
		override var primaryLayerCode: String?
			get() = prefs.getString(KEYS.PRIMARY_LAYER.name, null)
			set(value) = prefs.edit().putString(KEYS.PRIMARY_LAYER.name, value).apply()
		// A missing set reads as empty rather than null.
		override var secondaryLayerCodes: Set<String>
			get() = prefs.getStringSet(KEYS.SECONDARY_LAYER_LIST.name, null) ?: setOf()
			set(value) = prefs.edit().putStringSet(KEYS.SECONDARY_LAYER_LIST.name, value).apply()
	}
	class FakeRadar : RadarSettings {
		/**
		 * The keys must match the property names exactly, since map delegation looks each one up
		 * by name and a missing key throws on read.
		 */
		val backing = mutableMapOf<String, Any?>(
				"opacity" to 0.13f,
				"mapType" to MapType.HYBRID,
				"primaryLayerCode" to null as String?,
				"secondaryLayerCodes" to setOf<String>()
		)
		override var opacity: Float by backing
		override var mapType: MapType by backing
		override var primaryLayerCode: String? by backing
		override var secondaryLayerCodes: Set<String> by backing
	}
}
