/*
 * Contract for a host that steps between videos, holds an autoplay flag and returns to the stream
 * by fragment tag.
 */
package com.obdaro.android.mln.app.ui.stream.video.interfaces

interface PlayerActivity {

    var autoPlay: Boolean

    fun next()

    fun previous()

    fun returnToStream(fragTag: String)

    companion object {
        val STREAM_TAG     = "stream"
        val FULLSCREEN_TAG = "fullscreen"
        val VIDEO_TAG      = "single_video"
    }

}
