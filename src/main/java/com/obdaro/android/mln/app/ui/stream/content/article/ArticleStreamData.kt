package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.android.mln.app.ui.stream.content.ContentData
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaEntry

/**
 * An article tease: its content, first image, primary media entry and style, full or condensed.
 */
data class ArticleStreamData(
        override val contentData: ContentData,
        val image: ArticleImageData?,
        val condensed: Boolean,
        val entry: MediaEntry?,
        val style: Article.Style
) : ContentStreamData {
    private val dataId by lazy { contentData.guid + condensed }

    override fun getId() = dataId
}
