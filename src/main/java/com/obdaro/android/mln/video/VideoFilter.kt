/*
 * Chooses which video entry of an article to play. Among all video entries that have a url, the
 * first ending in .m3u8 wins, then the first ending in .mp4, then simply the first entry; the
 * result is null when no entry has a url.
 */
package com.obdaro.android.mln.video

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.MediaItem

object VideoFilter {

    // Adaptive streams first, then progressive formats the player handles everywhere.
    private val COMPATIBLE_EXTENSIONS = listOf(".m3u8", ".mp4")

    @JvmStatic
    fun getMostCompatibleVideoEntry(article: Article): MediaEntry? {
        val entries = article.getMedia(MediaItem.MediaType.VIDEO).flatMap { it.entries }.filter { it.url != null }
        // The query string is cut off and case is ignored, so "a.MP4?x=1" matches .mp4.
        return COMPATIBLE_EXTENSIONS.asSequence()
                .mapNotNull { ext -> entries.firstOrNull { it.url.substringBefore('?').endsWith(ext, true) } }
                .firstOrNull() ?: entries.firstOrNull()
    }
}
