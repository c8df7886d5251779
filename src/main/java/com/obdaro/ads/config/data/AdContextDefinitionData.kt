/*
 * Holds one context's optional slot definitions and flattens the ones that are set into entries
 * tagged with their context and slot kind.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId

data class AdContextDefinitionData(
    val native: AdSlotDefinitionData.NativeSlotData? = null,
    val banner: AdSlotDefinitionData.BannerSlotData? = null,
    val leaderboard: AdSlotDefinitionData.OtherSlotData? = null,
    val rectangle: AdSlotDefinitionData.OtherSlotData? = null,
    val videoPlay: AdSlotDefinitionData.OtherSlotData? = null
){
    /**
     * Output keeps the order native, banner, leaderboard, rectangle, video play and skips null
     * slots, so setting only banner and rectangle yields two entries and setting none yields an
     * empty list.
     */
    fun asList(contextId: ContextId) = listOf(
        native?.let { IndexedAdSlotData(contextId, SlotId.NATIVE, it) },
        banner?.let { IndexedAdSlotData(contextId, SlotId.BANNER, it) },
        leaderboard?.let { IndexedAdSlotData(contextId, SlotId.LEADER_BOARD, it) },
        rectangle?.let { IndexedAdSlotData(contextId, SlotId.RECTANGLE, it) },
        videoPlay?.let { IndexedAdSlotData(contextId, SlotId.VIDEOPLAY, it) }
    ).filterNotNull()
}
