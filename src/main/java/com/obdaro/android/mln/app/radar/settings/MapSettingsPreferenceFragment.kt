/*
 * Shows map-style and opacity choices inside a BottomDialogFragment and reports each change to
 * whoever requested the dialog. bottomDialog packs the starting MapType name and opacity into the
 * arguments. onAttach then takes the listener from the parent dialog's requester.
 * onCreatePreferences reads those arguments, inflates the preference XML and wires up a radio
 * group and a percent preference. Radio selections reach onMapTypeChanged, and percent changes
 * pass through onPercentChanged to onOpacityChanged. The opacity and mapType getters read the
 * wired preferences, so they work only after onCreatePreferences has run.
 */
package com.obdaro.android.mln.app.radar.settings

import android.content.Context
import android.os.Bundle
import android.support.v7.preference.PreferenceFragmentCompat
import com.obdaro.android.mln.R
import com.obdaro.android.mln.views.BottomDialogFragment
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.preferences.PercentPreference
import com.ixrotor.android.mln.views.preferences.RadioPreferenceGroupHelper

class MapSettingsPreferenceFragment : PreferenceFragmentCompat(),
	PercentPreference.OnPercentChangedListener {
	companion object {
		private const val ARG_MAP_MODE_NAME = "ARG_MAP_MODE_NAME"
		private const val ARG_OPACITY = "ARG_OPACITY"
		/**
		 * Stores the enum name rather than the value, so onCreatePreferences rebuilds it with
		 * MapType.valueOf; an opacity outside 0..1 makes creation throw.
		 */
		@JvmStatic fun bottomDialog(mapType: MapType, opacity: Float): BottomDialogFragment.Builder =
			BottomDialogFragment.Builder(MapSettingsPreferenceFragment::class.java).contentArgs {
				putString(ARG_MAP_MODE_NAME, mapType.name)
				putFloat(ARG_OPACITY, opacity)
			}
	}

	interface OnMapSettingsChangedListener {
		fun onMapTypeChanged(fragment: MapSettingsPreferenceFragment, mapType: MapType)
		fun onOpacityChanged(fragment: MapSettingsPreferenceFragment, opacity: Float)
	}

	private lateinit var opacityPreference: PercentPreference
	private lateinit var radioGroup: RadioPreferenceGroupHelper<MapType>
	val opacity: Float
		get() {
			return opacityPreference.value
		}

	val mapType: MapType
		get() {
			return radioGroup.getSelectedValue()
		}

	private val parentDialog: BottomDialogFragment?
		get() = parentFragment as? BottomDialogFragment

	// Held weakly; assigned from the hosting dialog's requester in onAttach
	private var listener: OnMapSettingsChangedListener? by WeakRef()

	override fun onAttach(context: Context?) {
		super.onAttach(context)
		// Attaching anywhere but a dialog whose requester implements the listener fails here at
		// once, so the callbacks below can assume a listener was set, though the weak reference
		// may since have been cleared.
		listener = (parentDialog?.requester as? OnMapSettingsChangedListener)
				?: throw IllegalStateException("Unable to show MapSettingsPreferenceFragment without being hosted in a dialog hosted by OnMapSettingsChangedListener")
	}

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		val extras = arguments

		val mapTypeName = extras.getString(ARG_MAP_MODE_NAME)
				?: throw IllegalStateException("Must specify a valid map mode")

		val initialMapType = MapType.valueOf(mapTypeName)
		// The -1 default marks a missing argument, which then fails the range check below; for
		// example 0.66 passes while 1.2 or a missing value throws.
		val opacity = extras.getFloat(ARG_OPACITY, -1.0f)

		if (!(0.0f <= opacity && opacity <= 1.0f))
			throw IllegalStateException("Must specify a valid opacity")

		setPreferencesFromResource(R.xml.weather_radar_map_settings, null)

		// Each find pairs a preference key string with a MapType, the initial value preselects
		// one, and the build callback forwards every selection to the listener, skipped if the
		// weakly held listener is gone.
		this.radioGroup = RadioPreferenceGroupHelper
				.Builder(
						preferenceManager,
						initialMapType
				)
				.find(R.string.map_settings_pref_style_standard, MapType.STANDARD)
				.find(R.string.map_settings_pref_style_satellite, MapType.SATELLITE)
				.find(R.string.map_settings_pref_style_hybrid, MapType.HYBRID)
				.build { mapType ->
					listener?.onMapTypeChanged(this@MapSettingsPreferenceFragment, mapType)
				}


		// The key is looked up through a string resource, so the XML must declare a
		// PercentPreference under the same key or creation throws.
		opacityPreference = (findPreference(getString(R.string.map_settings_pref_key_opacity)) as? PercentPreference)
				?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.map_settings_pref_key_opacity)}")
		opacityPreference.value = opacity
		opacityPreference.listener = this@MapSettingsPreferenceFragment
	}

	/**
	 * Forwards the percent unchanged as the new opacity; nothing is stored here, so the receiver
	 * has to keep the value.
	 */
	override fun onPercentChanged(preference: PercentPreference, percent: Float) {
		listener?.onOpacityChanged(this, percent)
	}
}
