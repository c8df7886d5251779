/*
 * Builds a bottom-sheet preference screen where the user picks one primary map layer from a radio
 * group and toggles secondary layers with switches. Callers fill a Builder, whose build() packs
 * the selected index and both layer lists into the dialog's content arguments, and
 * onCreatePreferences reads them back through Builder.fromBundle. The fragment needs a parent
 * BottomDialogFragment whose requester implements OnLayerChangeListener, which onAttach checks.
 * Primary picks and secondary switch clicks are reported through that listener, and Layer and
 * SelectableLayer implement Parcelable so they can travel in the arguments Bundle.
 */
package com.obdaro.android.mln.app.radar.settings

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat

import com.obdaro.android.mln.views.BottomDialogFragment
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.preferences.CategoryPreference
import com.ixrotor.android.mln.views.preferences.ConfigurableSwitchPreference
import com.ixrotor.android.mln.views.preferences.RadioPreferenceGroupHelper

class MapLayerPreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {
    private lateinit var primaryGroup: RadioPreferenceGroupHelper<Layer>
    private lateinit var secondaryGroup: List<ConfigurableSwitchPreference>
    /**
     * Maps each secondary layer's code to the layer, so a switch's key can be turned back into its
     * SelectableLayer.
     */
    private lateinit var secondaryLayers: Map<String, SelectableLayer>
    private var listener: OnLayerChangeListener? by WeakRef()

    /**
     * Reads primaryGroup, so it throws if accessed before onCreatePreferences has assigned it.
     */
    val primaryLayer: Layer
        get() = primaryGroup.getSelectedValue()


    /**
     * Example: switches keyed "a" (checked) and "b" (unchecked) yield the set holding the layer
     * with code "a"; a key with no matching code is dropped by filterNotNull.
     */
    val selectedSecondary: Set<SelectableLayer>
        get() = secondaryGroup.filter(ConfigurableSwitchPreference::isChecked)
                .map { secondaryLayers[it.key] }
                .filterNotNull()
                .toSet()

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The fragment cannot work on its own: with no BottomDialogFragment parent, or a requester
        // that is not a listener, attaching fails.
        listener = parentDialog?.requester as? OnLayerChangeListener
                ?: throw IllegalStateException("Unable to show MapLayerPreferenceFragment without being connected" +
                        " to a DialogFragment contained by a OnLayerChangeListener")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)
        // fromBundle defaults the index to -1 when it is missing, which makes the lookup on the
        // next line throw, so the arguments must come from Builder.build().
        val config = Builder.fromBundle(arguments)
        val primary = config.primary[config.selectedIndex]

        primaryGroup = RadioPreferenceGroupHelper.Builder<Layer>(preferenceManager, primary)
                .apply {
                    // toSet uses data class equality on label and code, so identical entries
                    // produce a single radio item.
                    config.primary.toSet().forEach {
                        create(screen, it.label, it, LayerTitleSetter(it))
                    }
                }
                .build { primaryItem ->
                    listener?.onPrimaryLayerChanged(this@MapLayerPreferenceFragment, primaryItem)
                    // Without secondary layers there is nothing more to pick, so close the dialog
                    if (secondaryGroup.isEmpty()) {
                        parentDialog?.dismiss()
                    }
                }

        // associateBy keeps the last layer for a repeated code, so duplicate codes collapse into
        // one switch.
        secondaryLayers = config.secondaryLayers.associateBy(SelectableLayer::code)
        // Assigned after the primary callback is built; that callback reads secondaryGroup only
        // when a radio item is clicked, and by then this is set.
        secondaryGroup = secondaryLayers.values.map { selectableLayer ->
            ConfigurableSwitchPreference(preferenceManager.context).apply {
                title = selectableLayer.label
                key = selectableLayer.code
                isChecked = selectableLayer.isSelected
                // Not persisted, so each switch's state comes from isSelected in the arguments
                // rather than from stored preferences.
                isPersistent = false
                onPreferenceClickListener = this@MapLayerPreferenceFragment
            }
        }

        if (secondaryGroup.isNotEmpty()) {
            // The category header is added only when there is at least one secondary switch.
            screen.addPreference(CategoryPreference(context))
            secondaryGroup.forEach(screen::addPreference)
        }

        preferenceScreen = screen
    }

    private val parentDialog: BottomDialogFragment?
        get() = parentFragment as? BottomDialogFragment

    override fun onPreferenceClick(preference: Preference?): Boolean {
        // Reports the whole current checked set rather than only the clicked switch; returning
        // true marks the click as handled.
        listener?.onSecondaryLayerChanged(this, selectedSecondary)
        return true
    }

    interface OnLayerChangeListener {
        fun onPrimaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedPrimary: Layer)
        fun onSecondaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedSecondaryLayers: Set<SelectableLayer>)
    }

    data class Layer(val label: String, val code: String) : Parcelable {
        /**
         * Writes label, then code; createFromParcel must read them in the same order.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(label)
            dest?.writeString(code)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmStatic
            val CREATOR: Parcelable.Creator<Layer> = object : Parcelable.Creator<Layer> {
                override fun createFromParcel(source: Parcel?): Layer {
                    val parcel = source ?: throw IllegalStateException("Unable to restore object from null parcel")
                    return Layer(parcel.readString(), parcel.readString())
                }

                // Clamps a negative size to 0.
                override fun newArray(size: Int): Array<Layer?> = arrayOfNulls(maxOf(size, 0))
            }
        }
    }

    data class SelectableLayer(val label: String, val code: String, val isSelected: Boolean) : Parcelable {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(label)
            dest?.writeString(code)
            // The Boolean goes into the parcel as byte 1 or 0, and createFromParcel turns it back
            // with a comparison to 1.
            dest?.writeByte(if (isSelected) 1.toByte() else 0.toByte())
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmStatic
            val CREATOR: Parcelable.Creator<SelectableLayer> = object : Parcelable.Creator<SelectableLayer> {
                override fun createFromParcel(source: Parcel?): SelectableLayer {
                    val parcel = source ?: throw IllegalStateException("Unable to restore object from null parcel")
                    return SelectableLayer(parcel.readString(), parcel.readString(), parcel.readByte() == 1.toByte())
                }

                override fun newArray(size: Int): Array<SelectableLayer?> = arrayOfNulls(maxOf(size, 0))
            }
        }
    }

    class Builder (
            val selectedIndex: Int,
            val primary: List<Layer>
    ) {
        /**
         * Passed unchanged to BottomDialogFragment.Builder as dialogHeight when build() runs.
         */
        var heightPx: Int = -1
        var secondaryLayers: Set<SelectableLayer> = emptySet()
        fun build(): BottomDialogFragment =
                BottomDialogFragment.Builder(MapLayerPreferenceFragment::class.java, dialogHeight = heightPx)
                        .contentArgs {
                            putInt(ARG_SELECTED_PRIMARY, selectedIndex)
                            putParcelableArray(ARG_PRIMARY_LAYERS, primary.toTypedArray())
                            putParcelableArray(ARG_SECONDARY, secondaryLayers.toTypedArray())
                        }
                        .build()


        companion object {
            // Reverses build(): it reads the same three keys, casts each parcelable back to its
            // layer type and turns the secondary array back into a Set.
            fun fromBundle(bundle: Bundle): Builder {
                return Builder(
                    bundle.getInt(ARG_SELECTED_PRIMARY, -1),
                    bundle.getParcelableArray(ARG_PRIMARY_LAYERS).map { it as Layer }
                ).also {
                    it.secondaryLayers =
                        bundle.getParcelableArray(ARG_SECONDARY).map { it as SelectableLayer }.toSet()
                }
            }
        }
    }

    companion object {
        private const val ARG_PRIMARY_LAYERS = "ARG_PRIMARY_LAYERS"
        private const val ARG_SELECTED_PRIMARY = "ARG_SELECTED_PRIMARY"
        private const val ARG_SECONDARY = "ARG_SECONDARY"

        /**
         * Marked JvmStatic for Java callers; returns the Builder, so heightPx and secondaryLayers
         * can still be set before build().
         */
        @JvmStatic fun bottomDialogBuilder(selectedIndex: Int, primary: MutableList<Layer>): Builder {
            return Builder(selectedIndex, primary)
        }

        /**
         * Runs config on the new Builder, for example setting heightPx = 400, and returns it; the
         * caller still has to call build().
         */
        fun bottomDialog(selectedIndex:Int, primary: List<Layer>, config: Builder.() -> Unit): Builder {
            val builder = Builder(selectedIndex, primary)
            config(builder)
            return builder
        }
    }
}
