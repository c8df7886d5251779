/*
 * Holds one article's display fields as the converter resolves them: empty strings and a zero
 * publish time are already turned into null.
 */
package com.obdaro.android.mln.app.ui.stream.content

import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable

data class ContentData(
    val guid: String,
    val subcategory: String,
    val category: String,
    val clickAction: ClickAction,
    val title: String?,
    val description: String?,
    val duration: Int?,
    val author: String?,
    val shareData: Shareable.Share?,
    val pubEpoch: Long?
)
