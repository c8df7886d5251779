/*
 * Wraps an ExoPlayer instance in a self-inflating view that runs a playback controller, closed
 * captions, a spinner, an error panel, a still image and a shutter over a texture surface. A
 * caller attaches a player and track selector with setPlayer, then calls prepare with a media
 * source. To detach, the caller uses removePlayer or destroy, which unhook listeners, stop the
 * player and release it only on request. Player callbacks drive the view back. Track changes look
 * up a caption renderer, state changes switch the spinner, the replay button and the controller
 * timeout, and video size changes reset the aspect ratio. Play, pause and toggle are sent as media
 * key events through the controller instead of being set on the player directly.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.BasePlayerEventListener
import com.obdaro.android.mln.app.ui.stream.video.Players
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Picasso

import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

class VideoPlayerView : FrameLayout {

    /**
     * Chosen in configureViewForPlacement: STREAM zeroes the bottom padding and hides the top info
     * and skip buttons, while FULLSCREEN restores the padding and shows them.
     */
    enum class Placement {
        STREAM,
        FULLSCREEN
    }

    /**
     * Receives clicks on the previous, next, share and exit buttons once setControlClickListener
     * has wired them.
     */
    interface OnControlClick {
        enum class Control {
            PREVIOUS, NEXT, SHARE, EXIT
        }

        fun onControlClick(control: Control)
    }

    /**
     * Written only by setPlayer and nulled by removePlayer, so every use in this class goes
     * through a safe call.
     */
    var player: SimpleExoPlayer? = null
        private set
    /**
     * Kept with the player so caption lookup and overrides can read the mapped track info;
     * removePlayer clears it through removeTrackSelector.
     */
    var trackSelector: DefaultTrackSelector? = null
        private set
    private val playerFrame: FrameLayout
    private val aspectRatioFrame: AspectRatioFrameLayout
    private val shutter: FrameLayout
    private val videoSurface: TextureView
    private val subtitleView: SubtitleView

    private val controller: PlaybackControlView
    private val prevButton: ImageButton
    private val pausePlayFrame: FrameLayout
    private val playAgainButton: ImageButton
    private val countdownView: TextView
    private val nextButton: ImageButton
    private val bottomContainer: ConstraintLayout
    /**
     * Captured from the inflated layout before any setPadding call, so FULLSCREEN can restore what
     * STREAM zeroed.
     */
    private val bottomContainerBottomPadding: Int
    private val bottomContainerTopPadding: Int
    private val durationView: TextView
    private val ccButton: ImageButton
    internal val shareButton: ImageButton
    private val topInfoView: ConstraintLayout
    private val exitButton: ImageButton
    private val titleView: TextView
    private val spinner: ProgressBar
    private val errorLayout: RelativeLayout
    private val errorGifSurface: GifImageView
    private val stillLayout: FrameLayout
    private val stillImageSurface: ImageView

    val adOverlay: FrameLayout
    internal val seekGroup: View

    private var configuredForStream: Boolean = false
    /**
     * True while the replay button stands in for the pause/play frame; it stops repeated state
     * callbacks from pausing or playing again and again.
     */
    private var playAgain: Boolean = false
    private var ccOn: Boolean = false
    /**
     * Gate the previous/next click handlers; the enable/disable methods set these and swap the
     * white/grey icons to match.
     */
    private var canPrevious: Boolean = false
    private var canNext: Boolean = false

    /**
     * Renderer index of the caption track, or Players.CC_UNSET before a lookup, or
     * Players.CC_UNAVAILABLE after a lookup found none.
     */
    private var ccIndex: Int = 0

    /**
     * Controller auto-hide delay restored on setPlayer and whenever playWhenReady is true; a
     * timeout of 0 is used instead while paused.
     */
    private val defaultTimeout: Int
    /**
     * Records listeners passed to addListener so removePlayer can detach them from the player
     * before dropping it.
     */
    private var listenerList: MutableList<Player.EventListener>

    private var errored: Boolean = false

    var isSeekShowing: Boolean by SeekGroupVisibility(true, true, this)
    var isShareShowing: Boolean by ShareButtonVisibility(true, true, this)
    /**
     * The click lambdas read this at click time, so a new listener takes effect without rewiring
     * the buttons.
     */
    private var controlListener: OnControlClick? by WeakRef<OnControlClick>()

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The context must be an AppCompatActivity; the cast used to reach the window manager throws
     * for any other context.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.video_player_layout, this, true)

        val frame = requireView<FrameLayout>(R.id.video_player_frame)
        frame.setOnClickListener { this.showController() }
        playerFrame = frame

        val frameLayout = requireView<AspectRatioFrameLayout>(R.id.video_frame)
        // The starting ratio comes from the display: a 1080×1920 portrait screen gives 1080/1920 =
        // 0.5625. onVideoSizeChanged replaces it once the video reports its size.
        val d = DisplayMetrics().also {
            val windowManager = (context as AppCompatActivity).windowManager
            windowManager.defaultDisplay.getMetrics(it)
        }
        val ratio: Float = d.widthPixels.toFloat().div(d.heightPixels)
        frameLayout.setAspectRatio(ratio)
        frameLayout.setResizeMode(4)
        aspectRatioFrame = frameLayout

        shutter = requireView(R.id.shutter)

        videoSurface = requireView(R.id.video_surface)

        val sView = requireView<SubtitleView>(R.id.subtitle_view).also {
            it.setUserDefaultStyle()
            it.setUserDefaultTextSize()
        }

        subtitleView = sView

        controller = requireView(R.id.playback_controller)
        prevButton = controller.requireView(R.id.previous)
        pausePlayFrame = controller.findViewById(R.id.pause_play_frame)
        // Replay seeks to the start, then hidePlayAgain restores the pause/play frame, resumes
        // playback and blanks the countdown text.
        playAgainButton = controller.requireView<ImageButton>(R.id.play_again).also { b ->
            b.setOnClickListener {
                player?.seekTo(0L)
                hidePlayAgain()
            }
        }
        countdownView = controller.requireView(R.id.next_countdown)
        nextButton = controller.requireView(R.id.next)

        bottomContainer = controller.requireView(R.id.control_container)
        bottomContainerBottomPadding = bottomContainer.paddingBottom
        bottomContainerTopPadding = bottomContainer.paddingTop

        durationView = controller.requireView(R.id.duration)
        ccButton = controller.requireView<ImageButton>(R.id.closed_caption).apply {
            setOnClickListener { toggleCC() }
        }
        shareButton = controller.requireView<ImageButton>(R.id.share).apply {
            // The share icon is tinted white here and again in setPlayer; destroy tints it with
            // the theme's invert color.
            AppThemeTinter.colorizeDrawable(drawable, Color.WHITE)
        }
        topInfoView = controller.requireView(R.id.top_info)
        exitButton = controller.requireView(R.id.exit_fullscreen)
        titleView = controller.requireView(R.id.title)

        spinner = requireView<ProgressBar>(R.id.progress_spinner).also {
            val drawable = it.indeterminateDrawable
            drawable.colorFilter = MobileLocalNews.getAppThemeTinter().tintFilter()
        }

        errorLayout = requireView(R.id.error_frame)
        errorGifSurface = requireView(R.id.error_gif_surface)
        stillLayout = requireView<FrameLayout>(R.id.still_image_frame).apply {
            // The still frame starts hidden; showStill reveals it, and both prepare and
            // onPlayerError hide it.
            visibility = View.GONE
        }
        stillImageSurface = requireView(R.id.still_image)

        adOverlay = requireView(R.id.ad_overlay)
        seekGroup = requireView<View>(R.id.seek_group)

        // Mark as unset ( not just /not/ availble )
        ccIndex = Players.CC_UNSET
        // Milliseconds; 4000 hides the controller four seconds after it is last shown.
        defaultTimeout = 4000
        listenerList = arrayListOf()
    }

    /**
     * Acts only when the controller is hidden, so each show starts one duration-refresh loop
     * instead of stacking another posted callback.
     */
    fun showController() {
        if (!controller.isVisible) {
            controller.show()
            updateDuration()
        }
    }

    fun hideController() {
        controller.hide()
    }

    /**
     * Setting the field alone leaves an already visible controller on its old countdown; calling
     * show again restarts it with the new value.
     */
    fun setTimeoutMs(millis: Int) {
        controller.showTimeoutMs = millis
        if (controller.isShown) {
            // Showing again makes the new timeout take effect for the visible controller
            controller.show()
        }
    }

    fun setVolume(volume: Float) {
        player?.apply {
            this@apply.volume = volume
        }
    }


    /**
     * Runs on STATE_ENDED: it swaps the pause/play frame for the replay button, pauses through the
     * controller and keeps the controls on screen.
     */
    private fun showPlayAgain() {
        if (!playAgain) {
            playAgain = true
            playAgainButton.visibility = View.VISIBLE
            pausePlayFrame.visibility = View.GONE
            pause()
            showController()
        }
    }

    /**
     * Runs for every state other than ENDED, so the playAgain flag keeps it from calling play on
     * each buffering or ready callback.
     */
    private fun hidePlayAgain() {
        if (playAgain) {
            playAgain = false
            pausePlayFrame.visibility = View.VISIBLE
            playAgainButton.visibility = View.GONE
            play()
            setNextCountdownText("")
        }
    }

    fun setNextCountdownText(text: String) {
        countdownView.text = text
    }

    // Looks for a text renderer with tracks while the caption index is still unset
    private fun findClosedCaptionTrack() {
        if (ccIndex == Players.CC_UNSET) {
            trackSelector?.apply {
                currentMappedTrackInfo?.apply {
                    // Takes the first renderer that has at least one track group and is a text
                    // renderer. For example, with video, audio and text renderers at 0, 1 and 2,
                    // ccIndex becomes 2. If the mapped track info is null, ccIndex stays unset and
                    // the button stays as it is.
                    for (i in 0 until length) {
                        if (getTrackGroups(i).length > 0 && player?.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                            ccIndex = i
                            // The labeled return leaves the whole function, so the fallback below
                            // runs only when no renderer matched.
                            return@findClosedCaptionTrack
                        }
                    }
                    // Marking the index unavailable stops later track changes from searching again
                    // until onTracksChanged resets it to unset.
                    ccIndex = Players.CC_UNAVAILABLE
                    ccButton.visibility = View.GONE
                }
            }
        }
    }

    private fun toggleCC() {
        when (ccOn) {
            true -> disableCC()
            false -> enableCC()
        }
    }

    /**
     * clearSelectionOverrides with no arguments drops overrides on every renderer, so toggling
     * captions also clears any other override on this selector.
     */
    private fun clearCC() {
        trackSelector?.apply {
            clearSelectionOverrides()
        }
    }

    /**
     * Expects ccIndex to hold the renderer found by findClosedCaptionTrack. It forces that
     * renderer to group 0, track 0 with a fixed selection after first clearing old overrides.
     */
    private fun enableCC() {
        clearCC()
        trackSelector?.apply {
            setSelectionOverride(ccIndex, currentMappedTrackInfo?.getTrackGroups(ccIndex),
                    MappingTrackSelector.SelectionOverride(FixedTrackSelection.Factory(), 0, 0))
        }
        ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        ccOn = true
    }

    /**
     * Only clears overrides, which leaves the caption renderer on whatever the selector picks by
     * default.
     */
    private fun disableCC() {
        clearCC()
        ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
        ccOn = false
    }

    fun enablePrev() {
        canPrevious = true
        prevButton.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_skip_previous_white))
    }

    fun disablePrev() {
        canPrevious = false
        prevButton.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_skip_previous_grey))
    }

    fun enableNext() {
        canNext = true
        nextButton.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_skip_next_white))
    }

    fun disableNext() {
        canNext = false
        nextButton.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_skip_next_grey))
    }

    /**
     * Only hides the buttons; canPrevious and canNext keep their values for when showSkip brings
     * the buttons back.
     */
    fun removeSkip() {
        prevButton.visibility = View.GONE
        nextButton.visibility = View.GONE
    }

    fun showSkip() {
        prevButton.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
    }

    /**
     * While the controller is visible, each run posts itself again one second later. The loop
     * stops at the first run after the controller is hidden, and showController starts it again.
     */
    private fun updateDuration() {
        if (controller.visibility == View.VISIBLE) {
            durationView.text = remainingTime()
            durationView.postDelayed(updateDurationAction, 1000L)
        }
    }

    private val updateDurationAction = Runnable { updateDuration() }

    /**
     * Remaining time is duration minus position. For example, 90000 − 30000 = 60000 ms, which
     * formats as "1:00". Without a player both fall back to 0, giving "0:00".
     */
    private fun remainingTime(): String {
        val position = player?.currentPosition ?: 0L
        val duration = (player?.duration?.minus(position)) ?: 0L
        val builder = StringBuilder()
        val formatter = Formatter(builder, Locale.getDefault())
        return Util.getStringForTime(builder, formatter, duration)
    }

    fun setControlClickListener(listener: OnControlClick?) {
        this.controlListener = listener
        // A non-null listener wires all four buttons, and null clears their click handlers.
        // Previous and next clicks are dropped unless enablePrev or enableNext was called.
        when (listener != null) {
            true -> {
                shareButton.setOnClickListener {
                    controlListener?.onControlClick(OnControlClick.Control.SHARE)
                }
                prevButton.setOnClickListener {
                    when (canPrevious) {
                        true -> controlListener?.onControlClick(OnControlClick.Control.PREVIOUS)
                        else -> Unit
                    }
                }
                nextButton.setOnClickListener {
                    when (canNext) {
                        true -> controlListener?.onControlClick(OnControlClick.Control.NEXT)
                        else -> Unit
                    }
                }
                exitButton.setOnClickListener {
                    controlListener?.onControlClick(OnControlClick.Control.EXIT)
                }
            }
            else -> {
                shareButton.setOnClickListener(null)
                prevButton.setOnClickListener(null)
                nextButton.setOnClickListener(null)
                exitButton.setOnClickListener(null)
            }
        }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun clearTitle() {
        titleView.text = ""
    }

    fun setExitDrawable(drawable: Drawable) {
        exitButton.setImageDrawable(drawable)
    }

    fun hideExitDrawable() {
        exitButton.visibility = View.GONE
    }

    fun showExitDrawable() {
        exitButton.visibility = View.VISIBLE
    }

    fun hideTopInfo() {
        topInfoView.visibility = View.GONE
    }

    fun showTopInfo() {
        topInfoView.visibility = View.VISIBLE
    }

    fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    fun showError() {
        errorLayout.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the pause/play frame's space in the controller layout
        // while the error shows.
        pausePlayFrame.visibility = View.INVISIBLE
        showController()
    }

    fun hideError() {
        errorLayout.visibility = View.GONE
        pausePlayFrame.visibility = View.VISIBLE
    }

    /**
     * Every callback not overridden here goes to BasePlayerEventListener through interface
     * delegation.
     */
    private val playerEventListener: Player.EventListener = object : Player.EventListener by BasePlayerEventListener() {

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // Non-empty tracks trigger the caption lookup. An empty track list is treated as media
            // about to load: it clears the error, shows the spinner and re-arms the caption
            // search.
            if (trackGroups.length > 0) {
                findClosedCaptionTrack()
            } else {
                // No tracks yet, reset the error and spinner state for the upcoming media
                hideError()
                showSpinner()
                // Ensure we try again to find a closed caption track
                ccIndex = Players.CC_UNSET
            }
        }


        // Covers the video with the error panel instead of the still, drops the spinner, keeps the
        // controls up and pauses.
        override fun onPlayerError(error: ExoPlaybackException?) {
            Timber.e("Video Player Error: " + error)
            hideStill()
            hideSpinner()
            showError()
            pause()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // While set to play, the controller auto-hides after defaultTimeout. Otherwise it is
            // shown with timeout 0, which in PlaybackControlView means it never hides on its own.
            if (playWhenReady) {
                // Restore the auto-hide timeout while playing
                setTimeoutMs(defaultTimeout)
            }
            if (!playWhenReady) {
                // Keep the controls visible while not playing
                showController()
                setTimeoutMs(0)
            }
            // The spinner shows only in BUFFERING, and the replay button only in ENDED; every
            // other state clears both.
            when (playbackState) {
                Player.STATE_BUFFERING -> showSpinner()
                else -> hideSpinner()
            }
            when (playbackState) {
                Player.STATE_ENDED -> showPlayAgain()
                else -> hidePlayAgain()
            }
        }

    }

    private val videoListener = object : SimpleExoPlayer.VideoListener {
        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // The ratio is width scaled by the pixel aspect over height. For example, 1920×1080
            // with pixel ratio 1 gives 1.78. A zero height falls back to 1 instead of dividing by
            // zero. The resize mode also switches to FIT, replacing the mode set in the
            // constructor.
            val ratio = when (height) {
                0 -> 1f
                else -> (width * pixelWidthHeightRatio) / height
            }
            aspectRatioFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
            aspectRatioFrame.setAspectRatio(ratio)
        }

        // The shutter covers the surface until a frame is drawn; removePlayer shows it again so a
        // detached view never shows a stale frame.
        override fun onRenderedFirstFrame() {
            hideShutter()
        }
    }

    fun setPlayer(player: SimpleExoPlayer, trackSelector: DefaultTrackSelector) {
        // An already attached player is fully released before the new one is wired, so two players
        // never feed this surface and listeners.
        if (this.player != null) {
            Timber.i("VideoPlayerView about to release previously attached player")
            // Ensure the player we already have added is properly released before attaching a new one
            removePlayer(true)
        }
        AppThemeTinter.colorizeDrawable(shareButton.drawable, Color.WHITE)
        this.trackSelector = trackSelector
        this.player = player
        this.player?.addListener(playerEventListener)
        this.player?.addVideoListener(videoListener)
        this.player?.setVideoTextureView(videoSurface)
        this.player?.addTextOutput(subtitleView)
        controller.player = this.player
        setTimeoutMs(defaultTimeout)
        // The controller starts hidden if the player is already set to play, and stays shown
        // otherwise.
        if (player.playWhenReady) {
            hideController()
        } else {
            showController()
        }
    }

    /**
     * Unhooks the controller, subtitles, surface and this view's listeners, then stops the player.
     * It releases the player only when release is true, so a caller can keep the instance for
     * reuse.
     */
    fun removePlayer(release: Boolean) {
        controller.player = null
        player?.removeTextOutput(subtitleView)
        player?.clearVideoTextureView(videoSurface)
        player?.removeListener(playerEventListener)
        player?.removeVideoListener(videoListener)

        // Must run before player is nulled below, or the caller's listeners would stay attached to
        // the player.
        removeAddedListeners()
        player?.stop()
        showShutter()

        if (release) {
            player?.release()
        }
        player = null
        removeTrackSelector()
    }

    /**
     * Without an attached player the media source is not prepared. In either case the still image
     * is hidden.
     */
    fun prepare(mediaSource: MediaSource?, playWhenReady: Boolean = true) {
        player?.prepare(mediaSource)
        if (playWhenReady) {
            play()
        } else {
            pause()
        }
        hideStill()
    }

    fun removeTrackSelector() {
        trackSelector = null
    }

    /**
     * The listener reaches only a player attached now; setPlayer does not replay listenerList onto
     * a later player.
     */
    fun addListener(listener: Player.EventListener) {
        player?.addListener(listener)
        listenerList.add(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        player?.removeListener(listener)
        listenerList.remove(listener)
    }

    fun removeAddedListeners() {
        listenerList.forEach {
            player?.removeListener(it)
        }
        listenerList.clear()
    }

    fun showShutter() {
        shutter.visibility = View.VISIBLE
    }

    fun hideShutter() {
        shutter.visibility = View.GONE
    }

    /**
     * Null when no player is attached; it reports playWhenReady, which can be true while
     * buffering.
     */
    val isPlaying: Boolean?
        get() = player?.playWhenReady

    fun play() {
        Timber.i("player play called $player")
        play(controller)
    }

    fun pause() {
        Timber.i("player pause called $player")
        pause(controller)
    }

    fun playPause() {
        Timber.i("player playPause called $player")
        playPause(controller)
    }

    private fun play(target: PlaybackControlView) {
        // Sending a key event through the controller routes the request through its control
        // dispatcher, including one set with setControlDispatcher. Only ACTION_DOWN is sent.
        target.apply {
            dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
        }
    }

    private fun pause(target: PlaybackControlView) {
        target.apply {
            dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
        }
    }

    private fun playPause(target: PlaybackControlView) {
        target.apply {
            dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        }
    }

    fun setControlDispatcher(dispatcher: PlaybackControlView.ControlDispatcher?) {
        controller.setControlDispatcher(dispatcher)
    }

    fun setRatio(ratio: Float) {
        aspectRatioFrame.setAspectRatio(ratio)
    }

    fun showStill() {
        stillLayout.visibility = View.VISIBLE
    }

    fun hideStill() {
        // INVISIBLE keeps the still frame's size in the layout, unlike GONE used at construction.
        stillLayout.visibility = View.INVISIBLE
    }

    fun setStillImage(drawable: Drawable) {
        stillImageSurface.setImageDrawable(drawable)
    }

    fun setStillImage(url: String) {
        // Picasso loads the image asynchronously, so the drawable appears after this call returns.
        Picasso.with().load(Uri.parse(url))
                .into(stillImageSurface)
    }

    fun clearStillImage() {
        // A black drawable rather than null keeps the still area filled.
        stillImageSurface.setImageDrawable(ColorDrawable(Color.BLACK))
    }

    /**
     * The share button follows shareable in both placements, so configuring without that argument
     * hides share.
     */
    fun configureViewForPlacement(placement: Placement, shareable: Boolean = false) {
        when (placement) {
            VideoPlayerView.Placement.STREAM -> {
                configuredForStream = true
                bottomContainer.setPadding(0, 0, 0, 0)
                hideTopInfo()
                removeSkip()
                isShareShowing = shareable
            }
            VideoPlayerView.Placement.FULLSCREEN -> {
                configuredForStream = false
                bottomContainer.setPadding(0, bottomContainerTopPadding, 0, bottomContainerBottomPadding)
                showTopInfo()
                showSkip()
                isShareShowing = shareable
            }
        }
    }

    fun destroy(release: Boolean) {
        // Restores the share icon to the theme's invert color before detaching the player and
        // clearing the button listeners.
        AppThemeTinter.colorizeDrawable(shareButton.drawable, MobileLocalNews.getAppThemeTinter().invertColor)
        removePlayer(release)
        setControlClickListener(null)
    }

}

// Finds a view of the given type or fails with the view's resource name
private inline fun <reified T : View> View.requireView(id: Int): T {
    // The safe cast also turns a view of the wrong type into null, so both a missing id and a type
    // mismatch end in the same exception.
    val view = findViewById<View>(id) as? T
    return view ?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(id)
            + " and type " + T::class.java.simpleName)
}
