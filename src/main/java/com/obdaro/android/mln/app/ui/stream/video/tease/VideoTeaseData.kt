/*
 * Holds the display fields of one video article tease in a stream list. newInstance builds it from
 * an Article by copying guid, title, summary, publish time and share data, and pairs these with
 * the category ids and a navigation URI. Each instance picks its cell layout from its guid at
 * construction, so the same guid always gets the same layout.
 */
package com.obdaro.android.mln.app.ui.stream.video.tease

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.utility.Articles
import com.obdaro.mlndata.uri.MlnNavUri
import com.ixrotor.android.mln.streams.adapter.StreamData

data class VideoTeaseData(val guid: String,
                          val title: String?,
                          val content: String,
                          val imageUrl: String?,
                          val pubEpoch: Long?,
                          val share: Shareable.Share?,
                          val navUri: MlnNavUri,
                          val catId: String,
                          val SubCatId: String,
                          val subcategoryName: String)
    : StreamData, Shareable {

    enum class Layout {
        SPAN, SQUARE
    }

    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode and
     * copy's parameters.
     */
    var cellLayout : Layout = randomLayout()

    companion object {

        // Returns the URL of the first entry of the first media item whose type matches and whose
        // entry list is non-empty, or an empty string when there is none.
        private fun findUrl(article: Article, type: MediaItem.MediaType) =
                article.getMedia(MediaItem.MediaType.IMAGE).toList().let { media ->
                    if (media.isEmpty()) "" else
                        (0 until media.size)
                                .firstOrNull { (media[it].getType() == type) && !media[it].getEntries().isEmpty() }
                                ?.let {
                                    media[it].entry.url
                                } ?: ""
                }

        fun newInstance(article: Article, catId: String, subCatId: String, subcategoryName: String) = article.let {
            val image = findUrl(it, MediaItem.MediaType.IMAGE)
            val uniqueId = it.guid
            val title = it.title
            val content = it.summary
            val pubEpoch = it.pubEpoch
            val share = Articles.getShareData(it)
            VideoTeaseData(
                uniqueId,
                title,
                content,
                image,
                pubEpoch,
                share,
                MlnNavUri(catId, subCatId, article.guid),
                catId,
                subCatId,
                subcategoryName)
        }
    }

    override fun getId(): String {
        return guid
    }

    override fun getShareData(): Shareable.Share? {
        return share
    }

    // Derives a stable layout from three hex digits near the end of the guid
    private fun randomLayout(): Layout = guid.substring(guid.length - 4, guid.length - 1)
            .let {
                // Example: a guid ending in "a1f3" gives "a1f" = 2591, and 2591 % 10 = 1, so SPAN;
                // remainders 7 to 9 give SQUARE. A guid shorter than four characters, or non-hex
                // characters in that spot, throws.
                val value = it.toInt(16) % 10
                if (value < 7)
                    Layout.SPAN
                else
                    Layout.SQUARE
            }
}
