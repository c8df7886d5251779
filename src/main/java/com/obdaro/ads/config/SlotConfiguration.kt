package com.obdaro.ads.config

/**
 * Represents how precisely we should load new ads, including what networks to query for an
 * ad, and what we should do in those cases.
 * @param networkOrder the order in which we will check for, and load ads from the given networks
 * @param targeting key value pairs of extra targeting specific to an ad slot
 */
data class SlotConfiguration(
    val networkOrder: List<AdNetworkConfig>,
    val targeting: Map<String, String>,
    val settings: SlotSettings,
) {

    companion object TargetParams {
        const val AD_CONTEXT = "AdContext"
        const val AD_TYPE = "AdType"
    }
}
