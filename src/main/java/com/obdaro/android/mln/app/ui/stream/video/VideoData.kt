/*
 * Holds a serializable snapshot of one video article for the stream list, exposing guid as its
 * stream id and its share payload for sharing. newInstance pulls the still image, the most
 * compatible video entry and the share data from an Article, and it always leaves videoExtension
 * null.
 */
package com.obdaro.android.mln.app.ui.stream.video

import com.obdaro.android.mln.video.VideoFilter
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.utility.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData
import java.io.Serializable

data class VideoData(
        val guid: String,
        val subCat: Subcategory?,
        val title: String?,
        val content: String?,
        val pubTime: Long?,
        val share: Shareable.Share?,
        val stillUrl: String?,
        val thumbnail: String?,
        val videoUrl: String?,
        val videoDuration: Int?,
        val videoExtension: String?
) : StreamData, Shareable, Serializable {

    override fun getShareData(): Shareable.Share? = share

    override fun getId(): String = guid

    companion object {
        fun newInstance(article: Article, subCat: Subcategory?): VideoData {
            // Takes the first item of the first image media group, or null when the article has no
            // image media.
            val stillEntry = if (article.getMedia(MediaItem.MediaType.IMAGE).count() > 0) article.getMedia(MediaItem.MediaType.IMAGE).elementAt(0).get(0) else null
            val ve = VideoFilter.getMostCompatibleVideoEntry(article)
            // Prefers the video entry's thumbnail and falls back to the still image URL, so an
            // article with no compatible video entry gets stillEntry?.url.
            val thumbnail = if (ve?.thumbnailUrl != null) ve?.thumbnailUrl else stillEntry?.url

            return VideoData(
                    article.guid,
                    subCat,
                    article.title,
                    article.summary,
                    article.pubEpoch,
                    Articles.getShareData(article),
                    stillEntry?.url,
                    thumbnail,
                    ve?.url,
                    ve?.duration,
                    null
            )
        }
    }
}
