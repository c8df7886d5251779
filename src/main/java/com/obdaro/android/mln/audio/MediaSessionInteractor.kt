/*
 * Wraps a MediaControllerCompat built from a session token: the transport methods forward to its
 * transportControls, and controller callbacks are filtered and passed on to one Listener. connect
 * pushes the current metadata, playback state and position to the listener straight away and only
 * then registers for callbacks. disconnect clears the listener and unregisters. NoOp ignores every
 * call and never notifies a listener.
 */
package com.obdaro.android.mln.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

/**
 * An abstraction around the transport controls and callbacks of a media session.
 */
interface MediaSessionInteractor {

    fun skipToPrevious()
    fun skipToNext()
    fun seekTo(position: Long)
    fun pause()
    fun play()
    fun stop()

    fun connect(listener: Listener)
    fun disconnect()

    interface Listener {
        fun onStateChanged(state:Int, actions:Long)
        fun onMetaDataChanged(metadata: AudioMetadata?)
        fun onPositionChanged(position: Long)
        fun onSessionDied()
    }

    class NoOp() : MediaSessionInteractor {
        override fun skipToPrevious() {}
        override fun skipToNext() {}
        override fun seekTo(position: Long) {}
        override fun pause() {}
        override fun play() {}
        override fun stop() {}
        override fun connect(listener: Listener) {}
        override fun disconnect() {}
    }

    /**
     * Impl is its own controller callback, which is why connect and disconnect pass this to
     * registerCallback and unregisterCallback.
     */
    class Impl(context: Context, token: MediaSessionCompat.Token) : MediaControllerCompat.Callback(), MediaSessionInteractor {

        /**
         * lastState, lastAction and lastPosition hold the values last seen in
         * onPlaybackStateChanged, so repeated states are not reported twice.
         */
        private var lastState = 0
        private var lastAction = 0L
        private val controller = MediaControllerCompat(context, token)

        /**
         * Starts at -1, the same value a null playback state maps to, so a null first state
         * reports no position change.
         */
        private var lastPosition: Long = -1

        /**
         * Every callback reads this with ?., so events that arrive once it is null are dropped.
         */
        private var listener:Listener? by WeakRef(null)

        override fun connect(listener: Listener) {
            this.listener = listener
            listener.onMetaDataChanged(
                AudioMetadata.from(controller.metadata)
            )
            // A null playback state skips the initial state and position push. The last* fields
            // are not updated here, so the first callback after connect can report the same values
            // again.
            controller.playbackState?.let { playback ->
                listener.onStateChanged(playback.state, playback.actions)
                listener.onPositionChanged(playback.position)
            }
            controller.registerCallback(this)
        }

        override fun disconnect() {
            listener = null
            controller.unregisterCallback(this)
        }

        override fun skipToPrevious() {
            controller.transportControls.skipToPrevious()
        }

        override fun skipToNext() {
            controller.transportControls.skipToNext()
        }

        override fun seekTo(position: Long) {
            controller.transportControls.seekTo(position)
        }

        override fun pause() {
            controller.transportControls.pause()
        }

        override fun play() {
            controller.transportControls.play()
        }

        override fun stop() {
            controller.transportControls.stop()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)

            listener?.onMetaDataChanged(
                AudioMetadata.from(metadata)
            )
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {

            super.onPlaybackStateChanged(state)
            // A null state maps to 0, 0L and -1L, which makes it comparable with the stored
            // values.
            val playbackState = state?.state ?: 0
            val actions = state?.actions ?: 0L
            val position = state?.position ?: -1L

            // State and actions are reported together when either changes. For example, if the
            // stored values are state 3 with actions 6 and position 1000, a new state of 3, 6,
            // 2000 fires only onPositionChanged.
            if (lastState != playbackState || lastAction != actions) {
                listener?.onStateChanged(playbackState, actions)
            }

            if (lastPosition != position) {
                listener?.onPositionChanged(position)
            }
            // These are stored even when no listener is set, so a later listener hears only about
            // later changes.
            lastState = playbackState
            lastAction = actions
            lastPosition = position
        }

        override fun onSessionDestroyed() {
            super.onSessionDestroyed()
            listener?.onSessionDied()
        }
    }
}
