/*
 * Wraps a SimpleExoPlayer and its DefaultTrackSelector for one video, tracking caption
 * availability, audio state, error recovery and whether a view holder is attached. The init block
 * registers an internal listener. On track changes it looks for a text renderer, on errors it
 * schedules an advance after four seconds, and on readiness it sets the volume and may request
 * audio focus. Moving between videos goes through the context when it is a PlayerActivity.
 * switchingVideo blocks repeated advances until playback is ready again. destroy() releases the
 * player, after which the container must not be used.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.Context
import android.media.AudioManager
import android.support.v7.app.AppCompatActivity
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.TextRenderer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlaybackControlView
import java.util.Timer
import java.util.TimerTask

class PlayerContainer(val context: Context, val player: SimpleExoPlayer, private val trackSelector: DefaultTrackSelector) {
    /**
     * Holds a renderer index, or Players.CC_UNSET before the search, or Players.CC_UNAVAILABLE
     * when no text renderer has tracks.
     */
    var ccIndex = Players.CC_UNSET
    var ccOn = false
    var errored = false
    /**
     * Set when previous() or next() hands off to the activity, and cleared on STATE_READY or on an
     * error; while it is set, next() does nothing.
     */
    var switchingVideo = false
    var autoPlay = false
    var audioOn = false
    var controller: PlaybackControlView? = null
    var currentPosition: Long = 0
    /**
     * An error schedules the auto-advance only while this is true.
     */
    var attached: Boolean = false


    /**
     * The same instance goes to both requestAudioFocus and abandonAudioFocus, which is what lets
     * releaseAudio give up the focus.
     */
    internal val audioListener = object: AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when(focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    player.volume = 1.0f
                    player.playWhenReady = true
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    player.playWhenReady = false
                }
                // Ducking halves the volume instead of pausing; a later AUDIOFOCUS_GAIN restores
                // full volume.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    player.volume = 0.5f
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    player.playWhenReady = false
                }
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    player.playWhenReady = true
                }
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                    player.playWhenReady = true
                }
            }
        }
    }

    /**
     * Passes every callback to an empty BasePlayerEventListener and overrides only the ones
     * handled below.
     */
    private val playerEventListener = object: Player.EventListener by BasePlayerEventListener() {
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // Empty track groups mean the media was cleared, so caption and error state reset;
            // otherwise the caption search runs, which acts only while ccIndex is unset.
            if(trackGroups.length > 0) {
                findClosedCaptionIndex()
            }else {
                ccIndex = Players.CC_UNSET
                ccOn = false
                errored = false
            }

        }

        override fun onPlayerError(error: ExoPlaybackException) {
            if (attached) {
                errored = true
                switchingVideo = false
                try {
                    cancelNext()
                    // A cancelled java.util.Timer cannot schedule again, and cancelNext cancels
                    // the current one, so a new Timer is created for each error.
                    timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            next()
                        }
                    }, 4000)
                } catch (ignored: Exception) {
                }

            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if(playWhenReady) {
                controller?.showTimeoutMs = 5000
                if (playbackState == Player.STATE_READY) {
                    switchingVideo = false
                    // Focus is requested only after audio was enabled; otherwise the player is
                    // muted, so videos start silent.
                    if(audioOn) {
                        val audioManager = (context as AppCompatActivity).getSystemService(AppCompatActivity.AUDIO_SERVICE) as AudioManager
                        audioManager.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        player.volume = 1.0f
                    } else {
                        player.volume = 0.0f
                    }
                }
            }

            if(!playWhenReady){
                // A timeout of 0 keeps the controller visible while paused, unlike the five-second
                // timeout used during playback.
                controller?.showTimeoutMs = 0
                controller?.show()
            }
        }
    }

    /**
     * Assigned in init and replaced on each error.
     */
    internal var timer: Timer

    init {
        player.addListener(playerEventListener)
        timer = Timer()
    }

    /**
     * Scans renderers in order and takes the first text renderer that has track groups. If none
     * qualifies, captions are marked unavailable and the caption button is hidden; the method
     * throws if the controller has no ImageButton with that id. Once ccIndex is set, later calls
     * do nothing.
     */
    internal fun findClosedCaptionIndex() {
        if(ccIndex == Players.CC_UNSET) {
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                for (i in 0 until mappedTrackInfo.length) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(i)
                    if (trackGroups.length > 0) {
                        if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                            ccIndex = i
                            return
                        }
                    }

                }
                ccIndex = Players.CC_UNAVAILABLE
                controller?.let {
                    val ccBtn = it.findViewById<View>(R.id.closed_caption) as? ImageButton
                        ?: throw IllegalStateException("Unable to find view with id " +
                            it.resources.getResourceEntryName(R.id.closed_caption) +
                            " and type " + ImageButton::class.java.simpleName)
                    ccBtn.visibility = View.GONE
                }
            }
        }
    }

    private fun clearCC() {
        // With no arguments this clears the overrides on all renderers, so the text renderer goes
        // back to default selection.
        trackSelector.clearSelectionOverrides()
    }

    private fun enableCC() {
        clearCC()
        // Forces track 0 of group 0 on the caption renderer with a fixed selection; ccIndex must
        // be a real renderer index, which toggleCC checks.
        trackSelector.setSelectionOverride(ccIndex, trackSelector.currentMappedTrackInfo.getTrackGroups(ccIndex), MappingTrackSelector.SelectionOverride(FixedTrackSelection.Factory(), 0, 0))
        ccOn = true
    }

    private fun disableCC() {
        clearCC()
        ccOn = false
    }

    /**
     * Unlike next(), this is not gated by autoPlay or switchingVideo.
     */
    fun previous() {
        (context as? PlayerActivity)?.let {
            it.previous()
            switchingVideo = true
        }
    }

    fun next() {
        // With autoPlay off, neither errors nor callers can advance; switchingVideo stops a second
        // advance before the new video is ready.
        if(autoPlay && !switchingVideo) {
            errored = false
            (context as? PlayerActivity)?.let {
                it.next()
                switchingVideo = true
            }
        }
    }

    fun addListener(listener: Player.EventListener) {
        player.addListener(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        player.removeListener(listener)
    }

    fun setSurface(surface: TextureView) {
        player.setVideoTextureView(surface)
    }

    fun removeSurface(surface: TextureView? = null) {
        // With no argument this clears whatever surface is set; with one, ExoPlayer clears it only
        // if that TextureView is the current one.
        if(surface == null) player.clearVideoSurface() else player.clearVideoTextureView(surface)
    }

    fun setTextOutput(listener: TextRenderer.Output) {
        player.addTextOutput(listener)
    }

    fun removeTextOutput(listener: TextRenderer.Output) {
        player.removeTextOutput(listener)
    }
    /**
     * Cancels any pending auto-advance; the Timer cannot schedule again until onPlayerError
     * creates a new one.
     */
    fun cancelNext() {
        timer.cancel()
        timer.purge()
    }

    /**
     * Resets errored so that a reattached holder starts without the error flag.
     */
    fun viewHolderDetached() {
        attached = false
        errored = false
    }

    fun viewHolderAttached() {
        attached = true
    }

    /**
     * Does nothing until a caption renderer has been found.
     */
    fun toggleCC() {
        if(ccIndex != Players.CC_UNSET && ccIndex != Players.CC_UNAVAILABLE) {
            if (ccOn) {
                disableCC()
            } else {
                enableCC()
            }
        }
    }

    /**
     * Leaves audioOn unchanged, so the next STATE_READY with playWhenReady restores full volume if
     * audio had been enabled.
     */
    fun mute() {
        player.volume = 0.0f
    }

    /**
     * Sets the volume without requesting focus; focus is requested at the next ready state while
     * playWhenReady is true.
     */
    fun enableAudio() {
        audioOn = true
        player.volume = 1.0f
    }

    /**
     * Casts the context to AppCompatActivity, so any other context type throws here.
     */
    fun releaseAudio() {
        val audioManager = (context as AppCompatActivity).getSystemService(AppCompatActivity.AUDIO_SERVICE) as AudioManager
        audioManager.abandonAudioFocus(audioListener)
    }

    fun playing(): Boolean {
        return player.playWhenReady
    }

    /**
     * The timer is cancelled first so a pending advance cannot run against the released player;
     * release comes last.
     */
    fun destroy() {
        cancelNext()
        controller = null
        releaseAudio()
        player.removeListener(playerEventListener)
        player.release()
    }

}
