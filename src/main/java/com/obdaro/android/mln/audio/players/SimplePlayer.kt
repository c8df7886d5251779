/*
 * Contract for an audio player with a six-value State, position and duration in milliseconds, and
 * one Listener told of each state change.
 */
package com.obdaro.android.mln.audio.players

interface SimplePlayer {
    enum class State {
        IDLE, LOADING, PAUSED, PLAYING, ENDED, ERROR
    }

    companion object Constants {
        const val UNKNOWN_TIME = -1L
    }

    interface Listener {
        fun onPlayerStateChanged(state: State)
    }

    val state: State

    val durationMs: Long

    val positionMs: Long

    val isSeekable: Boolean

    fun load(uri: String, resume: Boolean)

    fun play()

    fun pause()

    fun stop()

    fun duck(duck: Boolean)

    fun seek(pos: Long)

    fun setListener(listener: Listener)

    fun release()
}
