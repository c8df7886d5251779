/*
 * Describes one gallery image as a stream item, keyed by its URL, with optional title,
 * description, credit, share data and pixel size. It is Serializable and also supplies a lazily
 * computed aspect ratio for sizing.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.streams.adapter.StreamData
import java.io.Serializable

data class GalleryImageData(val url: String, val title: String?, val description: String?, val credit: String?,
                            val share: Shareable.Share?, val width: Int?, val height: Int?) : StreamData, Shareable, Serializable {

    /**
     * Because the URL is the id, two images with the same URL get the same id.
     */
    override fun getId(): String = url

    override fun getShareData(): Shareable.Share? = share

    /**
     * This is height divided by width, computed once on first access, and null when either
     * dimension is missing or not positive. For example, width 400 and height 300 give 0.75.
     */
    val ratio: Float? by lazy {
        // -1 stands in for a missing size so that the positivity check below rejects it.
        val width = width ?: -1
        val height = height ?: -1
        if (width > 0 && height > 0) {
            height / width.toFloat()
        } else null
    }

    companion object {
        @JvmStatic
        fun newInstance(entry: MediaEntry, share: Shareable.Share?): GalleryImageData {
            return GalleryImageData(entry.url, entry.title, entry.description, entry.credit, share,
                    entry.width, entry.height)
        }
    }
}
