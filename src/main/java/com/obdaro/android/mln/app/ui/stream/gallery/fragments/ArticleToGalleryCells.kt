/*
 * Turns one indexed article into gallery stream cells: a header cell, then one image cell per
 * image in the article, each built with the article's share data.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.fragments

import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.utility.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData

internal object ArticleToGalleryCells : (IndexedValue<Article>) -> Sequence<StreamData> {
    override fun invoke(indexArticle: IndexedValue<Article>): Sequence<StreamData> {
        val (index, article) = indexArticle
        val sharedData = Articles.getShareData(article)

        val data: MutableList<StreamData> =
            article.getMedia(MediaItem.MediaType.IMAGE)
                .asSequence()
                .map { GalleryImageData.newInstance(it.entry, sharedData) }
                .toMutableList()

        // The header is inserted at position 0 after the images are built, so data.size is the
        // image count; the last argument is false only for the article at index 0.
        data.add(
            0,
            GalleryHeaderCellData.newInstance(
                article,
                data.size,
                index != 0
            )
        )
        return data.asSequence()
    }

}
