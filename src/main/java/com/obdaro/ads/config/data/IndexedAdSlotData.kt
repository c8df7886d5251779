/*
 * Pairs an ad slot definition with its context id and slot id.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId

data class IndexedAdSlotData(
    val contextId: ContextId,
    val slotId: SlotId,
    val data: AdSlotDefinitionData
)
