/*
 * Lazily builds an ExoPlayer with adaptive track selection and extension renderers off, wrapped in
 * a PlayerContainer, on the first read of playerContainer. It reuses that player until destroy()
 * releases it and clears the flag, so the next read builds a fresh one. autoPlay is stored here as
 * well as pushed to any live container, so it carries over to containers built later.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.Context
import com.obdaro.android.mln.video.ExoUtils
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

class Players(private val context: Context) {
    private var container: PlayerContainer? = null
    private var initialized = false
    private var autoPlay: Boolean = false

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        container?.autoPlay = autoPlay
    }

    private fun initializePlayer() {
        val factory = AdaptiveTrackSelection.Factory(ExoUtils.BANDWIDTH_METER)
        val selector = DefaultTrackSelector(factory)
        val renderersFactory = DefaultRenderersFactory(context, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        val player = ExoPlayerFactory.newSimpleInstance(renderersFactory, selector)

        container = PlayerContainer(context, player, selector)
        container?.autoPlay = autoPlay
        initialized = true
    }

    val playerContainer: PlayerContainer
    get() {
        if (!initialized) {
            initializePlayer()
        }

        // initializePlayer sets container before it sets initialized, so the assertion holds once
        // the flag is true.
        return container!!
    }

    fun destroy() {
        container?.destroy()
        container = null
        initialized = false
    }

    companion object {
        val CC_UNSET = -2
        val CC_UNAVAILABLE = -1
    }
}
