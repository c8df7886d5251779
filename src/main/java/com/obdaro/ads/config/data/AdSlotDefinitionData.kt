/*
 * Models ad slot definitions as a sealed hierarchy. Every slot carries an optional network order
 * and targeting map, and banner and native slots add their own nullable settings.
 */
package com.obdaro.ads.config.data

/**
 * Only the three nested subclasses extend this, so a when over a slot covers all cases.
 */
sealed class AdSlotDefinitionData(
    val networkOrder: List<String>?,
    val targeting: Map<String, String>?
) {
    /**
     * This is a plain class, not a data class, so instances compare by identity and have no copy;
     * only its Settings has value equality.
     */
    class BannerSlotData(
        networkOrder: List<String>? = null,
        targeting: Map<String, String>? = null,
        val settings: Settings? = null
    ) : AdSlotDefinitionData(networkOrder, targeting) {
        data class Settings(
            val rotationDelay: Int? = null,
            val waitsOnNativeLoad: Boolean? = null
        )
    }

    class NativeSlotData(
        networkOrder: List<String>? = null,
        targeting: Map<String, String>? = null,
        val settings: Settings? = null
    ) : AdSlotDefinitionData(networkOrder, targeting) {
        data class Settings(
            val phone: StreamSettings? = null,
            val tablet: StreamSettings? = null
        ) {
            /**
             * The same shape is used for both phone and tablet.
             */
            data class StreamSettings(
                val minimumSpacing: Int? = null,
                val firstPlacement: Int? = null
            )
        }
    }

    /**
     * Has no settings, only the shared fields.
     */
    class OtherSlotData(
        networkOrder: List<String>? = null,
        targeting: Map<String, String>? = null
    ) : AdSlotDefinitionData(networkOrder, targeting)
}
