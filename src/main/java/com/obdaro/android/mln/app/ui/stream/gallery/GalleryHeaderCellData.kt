/*
 * Holds the values shown in a gallery header cell, built from an article, with its guid as the
 * stream item id and its share data for sharing. The view holder reads the mutable showNext flag
 * once and then clears it.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.utility.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData

data class GalleryHeaderCellData(val guid: String, val galleryTitle: String?, val share: Shareable.Share?,
                                 val publisher: String?, val epochPub: Long?, val itemCount: Int, var showNext: Boolean) :
        StreamData, Shareable {

    override fun getId(): String = guid

    override fun getShareData(): Shareable.Share? = share

    companion object {
        fun newInstance(article: Article, imageCount: Int, showNext: Boolean): GalleryHeaderCellData {
            // A missing publish time becomes 0L rather than null, so epochPub is never null when
            // built here.
            return GalleryHeaderCellData(article.guid, article.title, Articles.getShareData(article), article.author,
                    article.pubEpoch ?: 0L, imageCount, showNext)
        }
    }
}
