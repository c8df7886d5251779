/*
 * Turns an article from a subcategory into one stream item. A single ContentData record and a
 * single image list are built once and shared by every candidate item. The article's display types
 * are then tried in order, each mapped to a gallery tease or an article item. The first item that
 * any configured extension agrees to extend is returned, so the extension list fixed at
 * construction decides which display type wins.
 */
package com.obdaro.android.mln.app.ui.stream.content

import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.DisplayType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.utility.Articles
import com.obdaro.mlndata.uri.MlnNavUri
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class ContentStreamConverter
/**
 * @param extensions Extensions that decide which converted stream data can be shown
 */
constructor(
        private val extensions: List<StreamAdapter.Extendable>
) {

    /**
     * Returns the stream data of the first display type of [article]
     * that one of the extensions can extend, or null if there is none.
     */
    fun convert(
            subCat: Subcategory,
            article: Article
    ): ContentStreamData? {
        // Keeps the article's own click action only when its content URI has a category or
        // subcategory filter. Otherwise a new action with the same screen type points at the
        // parent category, the subcategory and the article guid. Duration comes from the first
        // media item of the primary media type, or is null if there is none.
        val content = ContentData(
                article.guid,
                subCat.name,
                subCat.parent.name,
                article.clickAction.takeIf { it.contentUri.categoryFilter != null || it.contentUri.subcategoryFilter != null }
                        ?: ClickAction(article.clickAction.screenType, MlnNavUri(subCat.parent.id, subCat.id, article.guid)),
                article.title?.takeIf(String::isNotEmpty),
                article.summary.takeIf(String::isNotEmpty),
                article
                        .getMedia(article.primaryMediaType)
                        .firstOrNull()
                        ?.entry
                        ?.duration,
                article.author?.takeIf(String::isNotEmpty),
                Articles.getShareData(article),
                article.pubEpoch?.takeIf { it != 0L }
        )
        // Holds every image media entry in order, reduced to url, width and height. Galleries get
        // the whole list, while article items get only its first element, or null when it is
        // empty.
        val imageList = article.getMedia(MediaItem.MediaType.IMAGE)
                .asSequence()
                .map { it.entry }
                .map { dict ->
                    ArticleImageData(
                            dict.url,
                            dict.width,
                            dict.height
                    )
                }
                .toList()

        // The sequence is lazy, so types after the first accepted one are never converted, and
        // unknown types yield null and are skipped. For example, with types [ARTICLE_CONDENSED,
        // IMAGE_GALLERY_2UP] and no extension accepting the condensed item, the DOUBLE gallery
        // tease is returned. If nothing is accepted, the result is null.
        return article.displayTypes.asSequence()
                .mapNotNull { type ->
                    val entry = article.media
                            .find { it[0].mediaClass == article.primaryMediaType }
                            ?.entry
                    // Only article items use the entry found above, which comes from the first
                    // media group whose first item has the primary media class. The two article
                    // types differ only in the boolean they pass, which is true for
                    // ARTICLE_CONDENSED.
                    when (type) {
                        DisplayType.IMAGE_GALLERY_1UP ->
                            GalleryTeaseStreamData(content, imageList, GalleryTeaseStreamData.DisplayFormat.SINGLE)
                        DisplayType.IMAGE_GALLERY_2UP ->
                            GalleryTeaseStreamData(content, imageList, GalleryTeaseStreamData.DisplayFormat.DOUBLE)
                        DisplayType.IMAGE_GALLERY_3UP ->
                            GalleryTeaseStreamData(content, imageList, GalleryTeaseStreamData.DisplayFormat.TRIPLE)
                        DisplayType.IMAGE_GALLERY_4UP ->
                            GalleryTeaseStreamData(content, imageList, GalleryTeaseStreamData.DisplayFormat.QUAD)
                        DisplayType.IMAGE_GALLERY_5UP ->
                            GalleryTeaseStreamData(content, imageList, GalleryTeaseStreamData.DisplayFormat.QUINT)
                        DisplayType.IMAGE_GALLERY_SCROLLER ->
                            GalleryTeaseStreamData(content, imageList, GalleryTeaseStreamData.DisplayFormat.SCROLLER)
                        DisplayType.ARTICLE ->
                            ArticleStreamData(content, imageList.firstOrNull(), false, entry, article.style)
                        DisplayType.ARTICLE_CONDENSED ->
                            ArticleStreamData(content, imageList.firstOrNull(), true, entry, article.style)
                        else -> null
                    }
                }
                .firstOrNull { extensions.any { ext -> ext.shouldExtend(it) } }
    }

    companion object {

        /**
         * Calls createExtensions once to build the converter's extension list.
         */
        @JvmStatic
        fun from(builder: StreamExtensionBuilder): ContentStreamConverter {

            return ContentStreamConverter(
                    builder.createExtensions()
            )
        }
    }
}
