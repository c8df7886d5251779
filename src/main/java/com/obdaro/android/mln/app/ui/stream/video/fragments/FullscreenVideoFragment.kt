/*
 * Shows a shared PlayerContainer full screen by binding its video surface, subtitle output and
 * playback controller to views inflated for the current orientation. The host first calls
 * setPlayer, setPlayerSize, setTitle, setShareData and setTAG. onCreateView then finds the views
 * and attaches the player through setPlayerInternal, or shows the error overlay when no player was
 * given. A later setPlayer call detaches the current container with removePlayerContainer and
 * attaches the new one. Player callbacks drive the buffering spinner, the error overlay and an
 * end-of-video "play again" state with a countdown that asks the PlayerActivity host for the next
 * item. onDestroyView undoes every binding and writes the playback position back into the
 * container.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.BasePlayerEventListener
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.impl.Shareable
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide

import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

/**
 * The lateinit views are assigned only in onCreateView, so enablePrev, disablePrev, enableNext,
 * disableNext, getAdOverlay and a second setPlayer call throw if they run before the view exists.
 */
class FullscreenVideoFragment : Fragment() {
    /**
     * Nullable because only the portrait layout branch assigns it.
     */
    private var mediaContainer: FrameLayout? = null
    private lateinit var aspectRatioFrame: AspectRatioFrameLayout
    /**
     * Assigned only in the portrait branch of onCreateView and left uninitialized in landscape.
     */
    private lateinit var autoPlaySwitch: SwitchCompat
    private lateinit var spinner: ProgressBar
    private lateinit var adOverlay: FrameLayout
    private lateinit var errorLayout: RelativeLayout
    private lateinit var errorSurface: GifImageView
    private lateinit var titleView: TextView
    private lateinit var videoSurface: TextureView
    private lateinit var subtitleView: SubtitleView
    private lateinit var controller: PlaybackControlView
    private lateinit var pausePlayFrame: FrameLayout
    private lateinit var playAgainButton: ImageButton
    private lateinit var durationView: TextView
    private lateinit var countdownView: TextView
    private lateinit var ccButton: ImageButton
    private lateinit var exitButton: ImageButton
    private lateinit var shareButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var nextButton: ImageButton

    /**
     * -1 means no explicit size; setPlayerInternal applies a fixed size only when both values are
     * above zero.
     */
    private var videoWidth = -1
    private var videoHeight = -1
    /**
     * These flags gate previous() and next(); canNext also decides whether the countdown shows the
     * end-of-playlist message instead of counting down.
     */
    private var canPrevious = true
    private var canNext = true
    /**
     * Makes repeated STATE_ENDED reports start the countdown only once per ending.
     */
    private var ended: Boolean = false
    private val defaultCountdown = 3
    /**
     * Seconds left before auto-advancing; 0 triggers next(), and -1 marks the countdown as
     * cancelled.
     */
    private var count = defaultCountdown
    private val formatBuilder = StringBuilder()
    /**
     * Writes into formatBuilder, which Util.getStringForTime reuses for each remaining-time
     * string.
     */
    private val formatter = Formatter(formatBuilder, Locale.getDefault())
    private var title: String? = null
    private var shareData: Shareable.Share? = null
    private var playerContainer: PlayerContainer? = null
    /**
     * Must be set with setTAG before getTAG or returnToStream, or the lateinit read throws.
     */
    private lateinit var TAG: String

    private val videoListener = object: SimpleExoPlayer.VideoListener {
        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // Example: 1280x720 with pixel ratio 1.0 gives 1.78; a zero height gives 1 to avoid
            // dividing by zero.
            val ratio = if (height == 0) 1f else ((width * pixelWidthHeightRatio) / height)
            aspectRatioFrame.setAspectRatio(ratio)
        }
        override fun onRenderedFirstFrame() {}
    }

    private val listener = object: Player.EventListener {

        // Receives the callbacks this listener does not handle itself.
        val delegate = BasePlayerEventListener()

        override fun onPlayerError(error: ExoPlaybackException?) {
            // The flag is stored on the container, so a later setPlayerInternal on any fragment
            // shows the error again.
            playerContainer?.errored = true
            showError()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) showSpinner() else hideSpinner()
            // Trace from count 3: the countdown shows "3", then "2" and "1" at one-second steps,
            // and on reaching 0 it calls next() and clears the text.
            if (playbackState == Player.STATE_ENDED) {
                if (!ended) {
                    ended = true
                    showPlayAgain()
                    count = defaultCountdown
                    controller.show()
                    nextCountdown()
                }
            } else {
                hidePlayAgain()
                ended = false
                // Set to -1 rather than 0 because the countdown callback is not removed from the
                // queue; when it fires it takes the count <= 0 branch, skips next() and just
                // clears the text.
                count = -1
            }
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            delegate.onLoadingChanged(isLoading)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
            delegate.onPlaybackParametersChanged(playbackParameters)
        }

        override fun onPositionDiscontinuity() {
            delegate.onPositionDiscontinuity()
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            delegate.onRepeatModeChanged(repeatMode)
        }

        override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
            delegate.onTimelineChanged(timeline, manifest)
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
            delegate.onTracksChanged(trackGroups, trackSelections)
        }
    }

    private val updateDurationAction =  Runnable{
        updateDuration()
    }

    private val updateCountdownAction = Runnable{
        nextCountdown()
    }

    /**
     * Reposts itself every second only while the controller is visible, so hiding the controller
     * stops the loop on its next tick.
     */
    private fun updateDuration() {
        if (controller.visibility == View.VISIBLE) {
            durationView.setText(remainingTime())
            durationView.postDelayed(updateDurationAction, 1000)
        }
    }

    /**
     * Each branch wraps its work in activity?.let because getString needs an attached fragment, so
     * a callback that fires after detach does nothing.
     */
    private fun nextCountdown() {
        when {
            !canNext -> {
                activity?.let{
                    countdownView.setText(getString(R.string.end_of_playlist))
                    // Resets count so that enabling next later and reaching the end again starts
                    // from 3.
                    count = defaultCountdown
                }
            }
            count <= 0 -> {
                // A negative count means the countdown was cancelled, so only exactly 0 advances.
                if (count == 0) next()
                countdownView.setText("")
            }
            else -> {
                activity?.let{
                    countdownView.setText(getString(R.string.next_video_msg) + " " + count.toString() + getString(R.string.ellipses))
                    count--
                    countdownView.postDelayed(updateCountdownAction, 1000)
                }
            }
        }
    }

    /**
     * Falls back to 0 for both values when no player is attached, which yields a zero remaining
     * time.
     */
    private fun remainingTime(): String {
        val progress = playerContainer?.player?.currentPosition ?: 0L
        val duration = playerContainer?.player?.duration ?: 0L
        val remaining = duration - progress
        return Util.getStringForTime(formatBuilder, formatter, remaining)
    }

    private fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    private fun showError() {
        // The visibility check keeps repeated errors from resetting the image and listener;
        // tapping the overlay brings the controls back.
        if (errorLayout.visibility != View.VISIBLE) {
            errorSurface.setImageResource(R.drawable.video_error_bg)
            errorSurface.visibility = View.VISIBLE
            errorLayout.visibility = View.VISIBLE
            videoSurface.visibility = View.INVISIBLE
            errorLayout.setOnClickListener {
                controller.show()
            }
        }
    }

    private fun hideError() {
        errorSurface.visibility = View.GONE
        errorLayout.visibility = View.GONE
        videoSurface.visibility = View.VISIBLE
        errorLayout.setOnClickListener(null)
    }

    private fun showPlayAgain() {
        playAgainButton.visibility = View.VISIBLE
        pausePlayFrame.visibility = View.GONE
        // A zero timeout keeps the PlaybackControlView visible until hide is called, so the
        // play-again button and countdown stay on screen.
        controller.showTimeoutMs = 0
        controller.show()
    }

    private fun hidePlayAgain() {
        pausePlayFrame.visibility = View.VISIBLE
        playAgainButton.visibility = View.GONE
        countdownView.setText("")
    }

    /**
     * Saves the position into the container before unbinding so its next owner can resume there,
     * then undoes every binding that setPlayerInternal made.
     */
    private fun removePlayerContainer() {
        playerContainer?.currentPosition = playerContainer?.player?.currentPosition ?: 0
        playerContainer?.removeSurface(videoSurface)
        playerContainer?.removeTextOutput(subtitleView)
        playerContainer?.controller = null
        playerContainer?.removeListener(listener)
        playerContainer?.player?.removeVideoListener(videoListener)
        playerContainer = null
        controller.player = null
        subtitleView.setCues(null)
        if (errorLayout.visibility == View.VISIBLE) hideError()

        ccButton.setOnClickListener(null)
        videoSurface.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)

    }

    /**
     * Needs the views from onCreateView. It registers the listeners, applies any fixed size, binds
     * the surface, subtitles and controller, and then chooses the first screen: error overlay,
     * hidden controls while playing, or visible controls with the remaining-time ticker.
     */
    private fun setPlayerInternal(playerContainer: PlayerContainer) {
        this.playerContainer = playerContainer

        this.playerContainer?.player?.addVideoListener(videoListener)
        this.playerContainer?.addListener(listener)

        titleView.bindOrHide(title) {
            text = title
        }

        // With an explicit size such as 640x360, both frames get that fixed size and the video
        // listener is removed, so later stream size changes no longer reset the aspect ratio.
        if (videoHeight > 0 && videoWidth > 0) {
            val params = aspectRatioFrame.layoutParams
            params.height = videoHeight
            params.width = videoWidth
            aspectRatioFrame.layoutParams = params
            mediaContainer?.layoutParams?.height = videoHeight
            mediaContainer?.layoutParams?.width = videoWidth
            mediaContainer?.layoutParams = mediaContainer?.layoutParams
            playerContainer.player.apply { removeVideoListener(videoListener) }
        }

        this.playerContainer?.setSurface(videoSurface)
        this.playerContainer?.setTextOutput(subtitleView)
        this.playerContainer?.controller = controller

        controller.player = this.playerContainer?.player

        // An errored container takes priority, so its error overlay appears even if the player
        // reports that it is playing.
        if (this.playerContainer?.errored == true) showError()
        else if (this.playerContainer?.playing() == true) controller.hide()
        else {
            controller.show()
            updateDuration()
        }

        videoSurface.setOnClickListener {
            controller.show()
            updateDuration()
        }

        if (shareData == null) shareButton.visibility = View.GONE
        else {
            shareButton.visibility = View.VISIBLE
            shareButton.setOnClickListener {
                // shareData was checked as non-null just above, and only setShareData changes it.
                share(shareData!!)
            }
        }

        if (this.playerContainer?.ccOn == true) {
            ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        } else ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
        // The button appears only for a caption index above zero; no container gives -1 and hides
        // it.
        if ((this.playerContainer?.ccIndex ?: -1) > 0) {
            ccButton.visibility = View.VISIBLE
            // The icon is refreshed after each toggle from the container's ccOn state, not from a
            // local flag.
            ccButton.setOnClickListener { _ ->
                this.playerContainer?.toggleCC()
                if(this.playerContainer?.ccOn == true)
                    ccButton.setImageResource(R.drawable.ic_closed_caption_white)
                else
                    ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
            }
        } else ccButton.visibility = View.GONE

        exitButton.setOnClickListener {
            returnToStream()
        }
    }

    private fun returnToStream(){
        // The host activity must implement PlayerActivity; otherwise the cast throws
        // ClassCastException.
        val ac = activity as PlayerActivity
        ac.returnToStream(TAG)
    }

    private fun previous() {
        if (canPrevious) {
            (activity as PlayerActivity).previous()
            // The spinner shows right away, while the host loads the other item, and stays until a
            // non-buffering state hides it.
            showSpinner()
        }
    }

    private fun next() {
        if (canNext) {
            (activity as PlayerActivity).next()
            showSpinner()
        }
    }

    fun enablePrev() {
        canPrevious = true
        previousButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_skip_previous_white))
    }

    fun disablePrev() {
        canPrevious = false
        previousButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_skip_previous_grey))
    }

    fun enableNext() {
        canNext = true
        nextButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_skip_next_white))
    }

    fun disableNext() {
        canNext = false
        nextButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_skip_next_grey))
    }

    /**
     * The first call only enables audio and stores the container; binding it to views happens in
     * onCreateView. Later calls swap containers immediately.
     */
    fun setPlayer(playerContainer: PlayerContainer) {
        if (this.playerContainer == null) {
            playerContainer.enableAudio()
            this.playerContainer = playerContainer
        }
        else {
            removePlayerContainer()
            setPlayerInternal(playerContainer)
        }
    }

    /**
     * Takes height before width, the reverse of the order of the fields.
     */
    fun setPlayerSize(height: Int, width: Int) {
        videoHeight = height
        videoWidth = width
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setShareData(data: Shareable.Share?) {
        shareData = data
    }

    fun setTAG(tag: String) {
        TAG = tag
    }

    fun getTAG(): String {
        return TAG
    }

    fun share(data: Shareable.Share) {
        val i = MlnUriIntents.shareIntent(context, data)
        context.startActivity(i)
    }

    fun getAdOverlay(): FrameLayout {
        return adOverlay
    }

    /**
     * Hides the action bar, inflates the landscape or portrait layout, resolves every view with
     * findViewOfType, which throws on a missing or mistyped id, and then attaches the stored
     * player.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        (activity as? AppCompatActivity)?.supportActionBar?.hide()

        val view: View

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.fragment_fullscreen_video, container, false)
            aspectRatioFrame = view.findViewOfType(R.id.video_frame)
        }
        else {
            // phone in portrait
            view = inflater.inflate(R.layout.fragment_single_video, container, false)
            val autoPlay: SwitchCompat = view.findViewOfType(R.id.auto_play_switch)
            autoPlay.visibility = View.GONE
            autoPlaySwitch = autoPlay

            mediaContainer = view.findViewOfType<FrameLayout>(R.id.media_container)

            aspectRatioFrame = view.findViewOfType(R.id.video_frame)
        }

        val loadingSpinner: ProgressBar = view.findViewOfType(R.id.loading_spinner)
        // Tints the indeterminate drawable with the app theme's filter.
        loadingSpinner.indeterminateDrawable.setColorFilter(MobileLocalNews.getAppThemeTinter().tintFilter())
        spinner = loadingSpinner

        aspectRatioFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)

        adOverlay = view.findViewOfType(R.id.ad_overlay)

        errorLayout = view.findViewOfType(R.id.error_layout)

        errorSurface = view.findViewOfType(R.id.error_gif_surface)

        titleView = view.findViewOfType(R.id.title)

        videoSurface = view.findViewOfType(R.id.video_surface)

        subtitleView = view.findViewOfType(R.id.subtitle_view)

        controller = view.findViewOfType(R.id.controller)

        countdownView = controller.findViewOfType(R.id.next_countdown)

        // Uses plain findViewById, so a missing id would surface later as a null lateinit value
        // instead of the descriptive exception.
        pausePlayFrame = controller.findViewById(R.id.pause_play_frame)

        playAgainButton = controller.findViewOfType(R.id.play_again)
        playAgainButton.setOnClickListener {
            // Seeking back leaves the ENDED state, so the state listener also resets ended and
            // cancels the countdown.
            playerContainer?.player?.seekTo(0)
            hidePlayAgain()
        }

        durationView = controller.findViewOfType(R.id.duration)

        ccButton = controller.findViewOfType(R.id.closed_caption)

        previousButton = controller.findViewOfType(R.id.previous)
        previousButton.setOnClickListener {
            previous()
        }

        nextButton = controller.findViewOfType(R.id.next)
        nextButton.setOnClickListener {
            next()
        }

        shareButton = view.findViewOfType(R.id.share)
        // This is only the first pass; setPlayerInternal sets the share button's visibility and
        // listener again when a player is attached.
        if (shareData == null)  shareButton.visibility = View.GONE

        exitButton = view.findViewOfType(R.id.exit_fullscreen)

        // With no player stored there is nothing to show, so the error overlay appears in its
        // place.
        if (playerContainer != null) setPlayerInternal(playerContainer!!)
        else showError()

        return view
    }

    /**
     * Mirrors removePlayerContainer but clears the surface and text output through the player
     * itself, then restores the action bar before the views are released.
     */
    override fun onDestroyView() {
        (activity as AppCompatActivity).supportActionBar?.show()

        playerContainer?.currentPosition = playerContainer?.player?.currentPosition ?: 0
        playerContainer?.player?.removeVideoListener(videoListener)
        playerContainer?.removeListener(listener)
        playerContainer?.player?.clearVideoSurface()
        playerContainer?.player?.removeTextOutput(subtitleView)
        playerContainer?.controller = null
        playerContainer = null
        controller.player = null
        subtitleView.setCues(null)
        if (errorLayout.visibility == View.VISIBLE) hideError()

        ccButton.setOnClickListener(null)
        videoSurface.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        // Forces a pending countdown into the end-of-playlist branch, which does nothing without
        // an activity, so it can never call next() after detach.
        canNext = false
        super.onDetach()
    }
}

// Looks up a child view of the expected type and fails with a descriptive message when it is missing or of another type.
private inline fun <reified T : View> View.findViewOfType(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)
