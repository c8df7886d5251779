/*
 * Contract for an item that takes a player container and starts, pauses and resumes its playback;
 * AUTOPLAY is a key string.
 */
package com.obdaro.android.mln.app.ui.stream.video.interfaces

import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer

interface Playable {
    fun setPlayer(playerContainer: PlayerContainer, autoPlay: Boolean = false, withAudio: Boolean = false)

    fun removePlayer()

    fun playMedia()

    fun pauseMedia()

    fun resumeMedia(playerContainer: PlayerContainer)

    companion object {
        val AUTOPLAY = "autoPlay"
    }
}
