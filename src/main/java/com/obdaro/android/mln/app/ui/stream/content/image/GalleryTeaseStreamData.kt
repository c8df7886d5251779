/*
 * An immutable stream item that carries content data, its images and the display format. Each
 * format names the layout resource used to show it, and the id keeps the same content shown in
 * different formats apart.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.support.annotation.LayoutRes
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.content.ContentData
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData
import com.obdaro.android.mln.categoryviewer.ArticleImageData

data class GalleryTeaseStreamData(
        override val contentData: ContentData,
        val images: List<ArticleImageData>,
        val displayFormat: DisplayFormat
) : ContentStreamData {
    // id combines the content guid with the display format
    private val dataId by lazy { contentData.guid + displayFormat }

    /**
     * Built once on first access and reused for later calls.
     */
    override fun getId() = dataId

    /**
     * The enum names of the formats count the images the layout shows in a row, except SCROLLER.
     */
    enum class DisplayFormat(@LayoutRes val layout: Int) {
        SINGLE(R.layout.view_gallery_tease_1up),
        DOUBLE(R.layout.view_gallery_tease_2up),
        TRIPLE(R.layout.view_gallery_tease_3up),
        QUAD(R.layout.view_gallery_tease_4up),
        QUINT(R.layout.view_gallery_tease_5up),
        SCROLLER(R.layout.view_gallery_tease_scroll)
    }
}
