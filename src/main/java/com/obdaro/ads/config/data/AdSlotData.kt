/*
 * Holds the ad context definitions for five screens and turns them into lists of indexed slot
 * entries, with each context tagged by its ContextId.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.constants.ContextId

data class AdSlotData(
    val appOpen: AdContextDefinitionData? = null,
    val frontPage: AdContextDefinitionData? = null,
    val category: AdContextDefinitionData? = null,
    val article: AdContextDefinitionData? = null,
    val media: AdContextDefinitionData? = null
) {
    /**
     * Null contexts are skipped, so the result has up to five lists, in a fixed order: app open,
     * front page, category, article, media.
     */
    fun asList() = listOf(
            appOpen?.asList(ContextId.APP_OPEN),
            frontPage?.asList(ContextId.FRONT_PAGE),
            category?.asList(ContextId.CATEGORY),
            article?.asList(ContextId.ARTICLE),
            media?.asList(ContextId.MEDIA)
    ).filterNotNull()

    /**
     * Joins those lists into one, keeping the context order.
     */
    fun asFlatList(): List<IndexedAdSlotData> =
        asList().flatMap { it }
}
