/*
 * Wraps a SimplePlayer so that playback runs only while audio focus is held from AudioManager.
 * play only asks for focus, and the wrapped player starts once focus is granted, either at once or
 * later through onAudioFocusChange. pause and stop halt the player and give focus back. focusState
 * separates no request, focus held but interrupted, granted and system ducking, while
 * duckRequested keeps the caller's own duck wish so it can be reapplied when focus returns. The
 * remaining SimplePlayer members pass straight through to the wrapped player.
 */
package com.obdaro.android.mln.audio.players

import android.media.AudioManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

/**
 * CONTRACT: this instance owns the [player] and manages its life-cycle
 * events. No external entity should manipulate [player] directly.
 */
class AudioFocusPlayer(
        private val audioManager: AudioManager,
        private val player: SimplePlayer,
        listener: OnFocusChangeListener
) : SimplePlayer, AudioManager.OnAudioFocusChangeListener {

    private val listener by WeakRef(listener)

    /**
     * Any value other than NO_FOCUS means this object is registered with AudioManager and must
     * abandon focus on pause or stop.
     */
    private var focusState = FocusState.NO_FOCUS

    /**
     * Kept apart from the system's ducking so that claimFocus can restore what the caller asked
     * for.
     */
    private var duckRequested = false

    override fun play() {
        Timber.d("play requested (%s)", focusState)
        // The player is not started here; claimFocus starts it, and nothing happens if focus is
        // already held or requested.
        requestFocus()
    }

    override fun pause() {
        Timber.d("pause requested (%s)", focusState)
        // The player is paused before focus is released, so no audio plays without focus.
        player.pause()
        releaseFocus()
    }

    override fun stop() {
        Timber.d("stop requested (%s)", focusState)
        player.stop()
        releaseFocus()
    }

    override fun duck(duck: Boolean) {
        Timber.d("duck requested (%s)", focusState)
        duckRequested = duck
        // While the system is ducking, the player stays ducked, and the new wish takes effect on
        // the next GAIN through claimFocus.
        when (focusState) {
            // while in duck, we let the AudioFocusListener handle
            // what players state should be since it will be -doing- the ducking
            FocusState.DUCKING -> {
            }
            else -> {
                player.duck(duck)
            }
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Timber.d("Audio focus granted to listener, reverting control to player")
                // Also restarts playback after a transient loss, and reapplies duckRequested after
                // system ducking, for example unducking when it is false.
                claimFocus()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Timber.d("Audio focus lost, alerting that the user is doing something " +
                        "that got focus for indeterminate duration")
                // The player is not paused here; the listener decides. REQUESTED keeps the
                // registration, so a later release still abandons focus.
                focusState = FocusState.REQUESTED
                listener?.onFocusLost()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.d("Audio focus lost transient, pausing player")
                // REQUESTED rather than NO_FOCUS, so a later GAIN restarts the player through
                // claimFocus.
                focusState = FocusState.REQUESTED
                player.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Timber.d("Audio focus lost but can duck")
                focusState = FocusState.DUCKING
                player.duck(true)
            }
        }
    }

    private fun requestFocus() {
        // A refused request leaves NO_FOCUS, so the next play call tries again.
        if (focusState == FocusState.NO_FOCUS) {
            Timber.d("Requesting Audio focus")
            val result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                claimFocus()
            } else {
                focusState = FocusState.NO_FOCUS
            }
        }
    }

    private fun releaseFocus() {
        // Captured before the reset, so the listener hears false only when focus was actually
        // held; a second pause gives no callback.
        val hasFocus = focusState != FocusState.NO_FOCUS

        if (hasFocus) {
            Timber.d("Releasing audio focus per request")
            audioManager.abandonAudioFocus(this)
        }
        focusState = FocusState.NO_FOCUS

        if (hasFocus) {
            listener?.onFocusChanged(false)
        }
    }

    private fun claimFocus() {
        Timber.d("Playing player as requested with audio focus")
        // onFocusChanged(true) fires only on entering GRANTED, including the step from REQUESTED
        // back to GRANTED.
        val hasFocus = focusState == FocusState.GRANTED
        focusState = FocusState.GRANTED
        // Volume is set before play so playback starts at the requested level.
        player.duck(duckRequested)
        player.play()

        if (!hasFocus) {
            listener?.onFocusChanged(true)
        }
    }

    override val durationMs: Long
        get() = player.durationMs

    override val positionMs: Long
        get() = player.positionMs

    override val state: SimplePlayer.State
        get() = player.state

    override val isSeekable: Boolean
        get() = player.isSeekable

    override fun load(uri: String, resume: Boolean) {
        player.load(uri, resume)
    }

    override fun release() {
        player.release()
    }

    override fun seek(pos: Long) {
        player.seek(pos)
    }

    override fun setListener(listener: SimplePlayer.Listener) {
        player.setListener(listener)
    }

    private enum class FocusState {
        NO_FOCUS,
        REQUESTED,
        GRANTED,
        DUCKING
    }

    interface OnFocusChangeListener {

        fun onFocusLost()

        fun onFocusChanged(hasFocus: Boolean)

    }

}
