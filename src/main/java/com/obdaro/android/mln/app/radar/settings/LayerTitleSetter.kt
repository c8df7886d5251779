/*
 * Copies the layer's label onto each RadioPreference it is invoked with, as that preference's
 * title.
 */
package com.obdaro.android.mln.app.radar.settings

import com.ixrotor.android.mln.views.preferences.RadioPreference

internal class LayerTitleSetter(private val layer: MapLayerPreferenceFragment.Layer) : (RadioPreference) -> Unit {
	override fun invoke(rb: RadioPreference) {
		rb.title = layer.label
	}
}
