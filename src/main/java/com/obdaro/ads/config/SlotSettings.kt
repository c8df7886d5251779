/*
 * Maps a slot definition to its settings. Banner slots get a rotation delay and a native-load wait
 * flag, native slots get spacing and first placement from the phone settings, and other slots get
 * the Empty singleton. Missing values fall back to defaults inside each constructor.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.data.AdSlotDefinitionData

sealed class SlotSettings {
    class BannerSlotSettings(rotationDelay: Int? = null, waitsOnNativeLoad: Boolean? = null) :
        SlotSettings() {
        /**
         * A null delay becomes 15, so absent settings give BannerSlotSettings with 15 and false.
         */
        val rotationDelay = rotationDelay ?: 15
        val waitsOnNativeLoad = waitsOnNativeLoad ?: false
    }

    class NativeSlotSettings(minimumSpacing: Int? = null, firstPlacement: Int? = null) :
        SlotSettings() {
        val minimumSpacing = minimumSpacing ?: DEFAULT_MINIMUM_SPACING
        val firstPlacement = firstPlacement ?: DEFAULT_FIRST_PLACEMENT

        companion object {
            const val DEFAULT_MINIMUM_SPACING = 3
            const val DEFAULT_FIRST_PLACEMENT = 2
        }
    }

    object Empty : SlotSettings()

    companion object {
        @JvmStatic
        fun fromDefinition(data: AdSlotDefinitionData) : SlotSettings {
            return when (data) {
                is AdSlotDefinitionData.BannerSlotData -> {
                    BannerSlotSettings(data.settings?.rotationDelay, data.settings?.waitsOnNativeLoad)
                }
                is AdSlotDefinitionData.NativeSlotData -> {
                    // Only the phone sub-settings are read; null settings or phone give spacing 3
                    // and first placement 2.
                    NativeSlotSettings(data.settings?.phone?.minimumSpacing,
                        data.settings?.phone?.firstPlacement)
                }
                is AdSlotDefinitionData.OtherSlotData -> {
                    Empty
                }
            }
        }
    }
}
