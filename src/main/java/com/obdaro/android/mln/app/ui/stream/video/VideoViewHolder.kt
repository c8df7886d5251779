/*
 * Shows one video card in a RecyclerView stream and plays its clip through a player borrowed from
 * a PlayerContainer. setData fills in the still image, labels, publish time and share button,
 * builds the MediaSource and dims the card. setPlayer then attaches the container's player: it
 * hooks up listeners, the texture surface, subtitle output and the control view. Playback then
 * starts at once (autoplay) or waits for a tap on the still. pauseMedia saves the position and
 * caption state into the presenter, and removePlayer undoes all player wiring. The hosting
 * PlayerActivity holds the autoplay choice, and setData must run before setPlayer or playMedia,
 * because a null mediaSource always leads to the error view.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.Shareable
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findViewByIdOrThrow
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.squareup.picasso.Picasso

import java.util.Formatter
import java.util.Locale

import kotlin.math.floor

import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

/**
 * Implements the presenter's view contract and Playable, so the host can drive play, pause, resume
 * and detach for whichever card is active.
 */
class VideoViewHolder(view: View) :
    PresentableViewHolder<VideoPresenter.VideoView, VideoPresenter>(view), VideoPresenter.VideoView,
    Playable {
    companion object {
        @JvmStatic
        val FACTORY: ViewHolderFactory<VideoViewHolder> = object : ViewHolderFactory<VideoViewHolder> {
            override fun getViewHolderType() = VideoViewHolder::class.java
            // Inflates view_video_cell with attachToRoot false, because RecyclerView adds the item
            // view to the parent itself.
            override fun createViewHolder(parent: ViewGroup): VideoViewHolder {
                val viewCard = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_video_cell, parent, false)
                return VideoViewHolder(viewCard)
            }
        }
    }

    private val videoCell = view.findViewByIdOrThrow<FrameLayout>(R.id.video_cell)
    private val aspectRatioFrame = view.findViewByIdOrThrow<AspectRatioFrameLayout>(R.id.video_frame)
    private val videoSurface = view.findViewByIdOrThrow<TextureView>(R.id.video_surface)
    private val subtitleView = view.findViewByIdOrThrow<SubtitleView>(R.id.subtitle_view)
    private val shutterView = view.findViewByIdOrThrow<FrameLayout>(R.id.shutter)

    /**
     * These controls are looked up inside the control view's own layout, so that layout must
     * provide the duration, caption, next, previous and auto-play ids.
     */
    private val controller = view.findViewByIdOrThrow<PlaybackControlView>(R.id.controller)
    private val durationView = controller.findViewByIdOrThrow<TextView>(R.id.duration)
    private val ccButton = controller.findViewByIdOrThrow<ImageButton>(R.id.closed_caption)
    private val nextButton = controller.findViewByIdOrThrow<ImageButton>(R.id.next)
    private val prevButton = controller.findViewByIdOrThrow<ImageButton>(R.id.previous)

    private val autoPlaySwitch = controller.findViewByIdOrThrow<SwitchCompat>(R.id.auto_play_switch)

    private val errorLayout = view.findViewByIdOrThrow<RelativeLayout>(R.id.error_layout)
    private val errorSurface = view.findViewByIdOrThrow<GifImageView>(R.id.error_gif_surface)
    private val stillView = view.findViewByIdOrThrow<ImageView>(R.id.still_image)
    private val playIcon = view.findViewByIdOrThrow<ImageView>(R.id.play_icon)
    private val spinner = view.findViewByIdOrThrow<ProgressBar>(R.id.loading_spinner)

    private val subCatView = view.findViewByIdOrThrow<TextView>(R.id.subcategory)
    private val titleView = view.findViewByIdOrThrow<TextView>(R.id.title)
    private val contentView = view.findViewByIdOrThrow<TextView>(R.id.content)
    private val pubTimeView = view.findViewByIdOrThrow<TextView>(R.id.pub_time)
    private val showMore = view.findViewByIdOrThrow<TextView>(R.id.show_button)
    private val bookmarkButton = view.findViewByIdOrThrow<ImageButton>(R.id.bookmark)
    private val shareButton = view.findViewByIdOrThrow<ImageButton>(R.id.share)

    /**
     * Null when the bound item has no video URL; setPlayer and playMedia show the error view
     * instead of playing.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Set only on the successful path of setPlayer or resumeMedia, and cleared by removePlayer;
     * every player call here goes through it null-safely.
     */
    private var playerContainer: PlayerContainer? = null

    /**
     * Both dimensions come from the still image, so they read 0 until it has been laid out.
     */
    val videoHeight get() = stillView.height

    val videoWidth get() = stillView.width

    override var shareData: Shareable.Share? = null
        private set

    var title: String? = null
        private set

    /**
     * Util.getStringForTime writes into this builder through the formatter, and both are reused on
     * every duration tick.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Next, previous and bookmark are never shown by this holder. The shutter only appears after
     * removePlayer and is hidden again by the first rendered frame.
     */
    init {
        bookmarkButton.visibility = View.GONE
        nextButton.visibility = View.GONE
        prevButton.visibility = View.GONE

        shutterView.visibility = View.GONE

        // The switch's state is written to the hosting PlayerActivity, which resumeMedia later
        // reads; any other host only gets a log line.
        autoPlaySwitch.setOnClickListener {
            if (context is PlayerActivity) {
                (context as PlayerActivity).autoPlay = (it as SwitchCompat).isChecked
            } else {
                Timber.e("activity is not playerActivity. Shame. :" + context.javaClass.simpleName)
            }
        }
        val pb = spinner.indeterminateDrawable
        pb.colorFilter = MobileLocalNews.getAppThemeTinter().tintFilter()

    }

    /**
     * Wrapped as a Runnable so updateDuration can post itself again.
     */
    private val updateDurationAction = object : Runnable {
        override fun run() {
            updateDuration()
        }
    }

    /**
     * Refreshes the remaining time every 1000 ms while the controller is visible. The loop ends at
     * the first tick after the controller hides, and each surface tap starts it again.
     */
    private fun updateDuration() {
        if (controller.visibility == View.VISIBLE) {
            durationView.text = remainingTime()
            durationView.postDelayed(updateDurationAction, 1000)
        }
    }

    /**
     * Remaining time is duration minus position, e.g. 90000 − 30000 = 60000 ms, formatted as
     * "01:00". With no player attached both values are 0, giving "00:00".
     */
    private fun remainingTime(): String {
        val progress: Long = playerContainer?.player?.currentPosition ?: 0L
        val duration: Long = playerContainer?.player?.duration ?: 0L
        val remainder = (duration - progress)
        return Util.getStringForTime(formatBuilder, formatter, remainder)
    }

    /**
     * Dims the card with a black overlay at alpha 120 of 255 and drops the share tint. setData
     * dims the card and setPlayer undims it, so only the card holding a player looks active.
     */
    private fun greyOutView() {
        videoCell.foreground = ColorDrawable(Color.argb(120, 0, 0, 0))
        shareButton.colorFilter = null
    }

    /**
     * A fully transparent foreground removes the dimming, and SRC_IN paints the share icon solid
     * white.
     */
    private fun highlightView() {
        videoCell.foreground = ColorDrawable(Color.argb(0, 0, 0, 0))
        shareButton.colorFilter = PorterDuffColorFilter(Color.parseColor("#ffFFFFFF"), PorterDuff.Mode.SRC_IN)
    }

    /**
     * The spinner replaces the still because the player is expected to load next;
     * onPlayerStateChanged hides it once buffering ends.
     */
    private fun hideStill() {
        stillView.visibility = View.GONE
        playIcon.visibility = View.GONE
        showSpinner()
    }

    private fun showStill() {
        stillView.visibility = View.VISIBLE
        playIcon.visibility = View.VISIBLE
        hideSpinner()
    }

    private fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    /**
     * The visibility guard makes repeated calls harmless. The error GIF takes the video surface's
     * current height, and the surface goes INVISIBLE rather than GONE so the card keeps its size.
     * A tap on the error area brings the controls back.
     */
    private fun showError() {
        if (errorLayout.visibility != View.VISIBLE) {
            errorLayout.setOnClickListener {
                controller.show()
            }
            val params = errorSurface.layoutParams
            params.height = videoSurface.height
            errorSurface.layoutParams = params
            errorSurface.setImageResource(R.drawable.video_error_bg)
            errorLayout.visibility = View.VISIBLE
            hideStill()
            hideSpinner()
            videoSurface.visibility = View.INVISIBLE
        }
    }

    /**
     * Reverses showError and brings back the still and play icon. removePlayer and stop call it.
     */
    private fun hideError() {
        errorLayout.setOnClickListener(null)
        errorLayout.visibility = View.GONE
        videoSurface.visibility = View.VISIBLE
        showStill()
    }

    /**
     * A position at or past the end is stored as 0 so the clip restarts. For example, 60000 of
     * 60000 ms saves 0, while 20000 of 60000 saves 20000. With no player both values are 0, so 0
     * is saved.
     */
    private fun saveState() {
        presenter?.ccOn = playerContainer?.ccOn ?: false
        val current: Long = playerContainer?.player?.currentPosition ?: 0L
        val duration: Long = playerContainer?.player?.duration ?: 0L
        if (current >= duration) {
            presenter?.position = 0
        } else {
            presenter?.position = playerContainer?.player?.currentPosition ?: 0L
        }
    }

    private fun whiteCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_white)
    }

    private fun greyCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
    }

    /**
     * When the container reports CC_UNAVAILABLE the button is removed. Otherwise each tap toggles
     * captions and repaints the icon: white means on and grey means off.
     */
    private fun configureCCButton() {
        if (playerContainer?.ccIndex == Players.CC_UNAVAILABLE) {
            ccButton.visibility = View.GONE
        } else {
            if (playerContainer?.ccOn == true) {
                whiteCC()
            }
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) {
                    whiteCC()
                } else {
                    greyCC()
                }
            }
        }
    }

    /**
     * When captions are off, the subtitle view's current cues are also cleared so old text does
     * not stay on screen.
     */
    private fun validateCC() {
        if (playerContainer?.ccOn == true) {
            whiteCC()
        } else {
            greyCC()
            subtitleView.setCues(null)
        }
    }

    /**
     * A null publish time leaves the view's existing text unchanged.
     */
    private fun setPubTime(pubTime: Long?) {
        if (pubTime != null) {
            pubTimeView.text = DateUtils.formatElapsedTime(context.resources, pubTime)
        }
    }

    private var contentExpanded = false

    /**
     * Handles errors and buffering state itself and forwards every other callback unchanged to
     * BasePlayerEventListener.
     */
    private val playerEventListener = object : Player.EventListener {
        val baseListener = BasePlayerEventListener()
        // Any playback error switches the card to the error view, and the log line names the
        // exception type.
        override fun onPlayerError(error: ExoPlaybackException) {
            showError()
            when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> Timber.e("TYPE_SOURCE: " + error.sourceException.message)
                ExoPlaybackException.TYPE_RENDERER -> Timber.e("TYPE_RENDERER: " + error.rendererException.message)
                ExoPlaybackException.TYPE_UNEXPECTED -> Timber.e("TYPE_UNEXPECTED: " + error.unexpectedException.message)
            }
        }

        // The spinner shows only while buffering. While playing, the controls auto-hide after 4000
        // ms; when paused, a timeout of 0 keeps them on screen.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) {
                showSpinner()
            } else {
                hideSpinner()
            }
            if (playWhenReady) {
                controller.showTimeoutMs = 4000
            } else {
                controller.showTimeoutMs = 0
            }
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            baseListener.onLoadingChanged(isLoading)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
            baseListener.onPlaybackParametersChanged(playbackParameters)
        }

        override fun onPositionDiscontinuity() {
            baseListener.onPositionDiscontinuity()
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            baseListener.onRepeatModeChanged(repeatMode)
        }

        override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
            baseListener.onTimelineChanged(timeline, manifest)
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray?,
            trackSelections: TrackSelectionArray?
        ) {
            baseListener.onTracksChanged(trackGroups, trackSelections)
        }
    }

    /**
     * Only changes the switch's checked state; the PlayerActivity's value changes only when the
     * user clicks the switch.
     */
    fun setAutoPlay(autoPlay: Boolean) {
        autoPlaySwitch.isChecked = autoPlay
    }


    /**
     * If the card has no media source or the container is marked errored, only the error view is
     * shown. No listener is registered and this.playerContainer stays unset, so a later
     * removePlayer has nothing to undo. The container is still told the holder is attached.
     */
    override fun setPlayer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean) {
        highlightView()
        autoPlaySwitch.isChecked = autoPlay
        playerContainer.viewHolderAttached()
        if (mediaSource == null || playerContainer.errored) {
            controller.hide()
            showError()
            hideStill()
            highlightView()
        } else {
            // Registers the holder's listeners, then routes the player's video frames and
            // subtitles to this card's views and shares the control view with the container.
            playerContainer.addListener(playerEventListener)
            playerContainer.player.addVideoListener(videoListener)
            this.playerContainer = playerContainer
            this.playerContainer?.player?.setVideoTextureView(videoSurface)
            this.playerContainer?.player?.addTextOutput(subtitleView)
            controller.player = this.playerContainer?.player
            this.playerContainer?.controller = controller
            // Audio starts muted only when autoPlay is on and withAudio is off; in that case the
            // first surface tap enables audio.
            if (withAudio || !autoPlay) {
                playerContainer.enableAudio()
            }
            if (autoPlay) {
                if (!withAudio) {
                    videoSurface.setOnClickListener {
                        this.playerContainer?.enableAudio()
                        configureCCButton()
                        controller.show()
                        updateDuration()
                    }
                } else {
                    videoSurface.setOnClickListener {
                        configureCCButton()
                        controller.show()
                        updateDuration()
                    }
                }
                // With autoplay, playback starts right away; without it, a tap on the still starts
                // playback.
                playMedia()
            } else {
                stillView.setOnClickListener {
                    playMedia()
                }
                videoSurface.setOnClickListener {
                    this.playerContainer?.enableAudio()
                    configureCCButton()
                    controller.show()
                    updateDuration()
                }
            }
        }
    }

    /**
     * Returns at once if this card's player is already playing. Every other call records a video
     * view through the presenter, including a replay after a pause.
     */
    override fun playMedia() {
        if (playerContainer != null && playerContainer?.player?.playWhenReady == true) {
            return
        }

        presenter?.recordVideoView()

        controller.hide()
        if (mediaSource == null || playerContainer?.errored == true) {
            showError()
            hideSpinner()
        } else {
            // In this ExoPlayer API the flags are resetPosition false and resetState true, so the
            // seek below sets the start point.
            playerContainer?.player?.prepare(mediaSource, false, true)

            // Starts from the later of the presenter's saved position and the container's
            // position. For example, saved 20000 and container 35000 gives 35000; saved 20000 and
            // container 0 gives 20000.
            var seekPosition = presenter?.position ?: 0L
            if ((playerContainer?.currentPosition ?: 0L) >= seekPosition) {
                seekPosition = playerContainer?.currentPosition ?: 0L
            }
            playerContainer?.player?.seekTo(seekPosition)

            if (playerContainer?.ccOn == true) {
                whiteCC()
            } else {
                subtitleView.setCues(null)
                greyCC()
            }

            playerContainer?.player?.playWhenReady = true
            hideStill()
        }
    }

    /**
     * Three cases: with no media source the controls are hidden; with a different container the
     * full setPlayer runs using the activity's autoplay choice and audio on; with the same
     * container the surfaces are reattached and the caption icon is synced.
     */
    override fun resumeMedia(playerContainer: PlayerContainer) {
        if (mediaSource == null) {
            controller.hide()
        } else if (playerContainer != this.playerContainer) {
            if (context is PlayerActivity) {
                setPlayer(playerContainer, (context as PlayerActivity).autoPlay, true)
            } else {
                Timber.e("viewholder context is not player activity: ${context.javaClass.simpleName}")
            }
        } else {
            this.playerContainer = playerContainer
            this.playerContainer?.player?.setVideoTextureView(videoSurface)
            this.playerContainer?.player?.addTextOutput(subtitleView)
            validateCC()
            // A paused player keeps its controls visible so the user can resume.
            if (this.playerContainer?.player?.playWhenReady == false) {
                controller.show()
            }
            hideStill()
            hideSpinner()
            highlightView()
        }
    }

    /**
     * saveState runs after playback stops, so it reads the final paused position.
     */
    override fun pauseMedia() {
        playerContainer?.player?.playWhenReady = false
        showStill()
        saveState()
    }

    /**
     * The listeners are removed before stop() runs, so the resulting state change does not reach
     * this card's views. Clearing errored and currentPosition lets the container be reused, and
     * the next playMedia falls back to the presenter's saved position.
     */
    override fun removePlayer() {
        // The shutter covers the surface until onRenderedFirstFrame hides it on the next attach.
        shutterView.visibility = View.VISIBLE
        greyOutView()
        if (errorLayout.visibility == View.VISIBLE) hideError()
        playerContainer?.errored = false
        playerContainer?.viewHolderDetached()
        playerContainer?.player?.removeVideoListener(videoListener)
        playerContainer?.removeListener(playerEventListener)
        playerContainer?.player?.playWhenReady = false
        playerContainer?.player?.stop()
        playerContainer?.currentPosition = 0L
        playerContainer?.player?.clearVideoSurface()
        playerContainer?.player?.removeTextOutput(subtitleView)
        playerContainer?.controller = null
        playerContainer = null
        controller.player = null
        ccButton.setOnClickListener(null)
        showStill()
    }

    override fun onRecordVideoView(
        cat: Category?,
        subcat: Subcategory?,
        title: String?,
        link: String?
    ) {
        // Builds the event through the session's event factory from the presenter's category,
        // subcategory, title and link, then records it.
        val session = MLNSession.getExistingInstance(context)
        val eventFactory = session.eventFactory
        val event = eventFactory.createVideoViewEvent(cat, subcat, title, link)
        session.recordEvent(event)
    }

    override fun share(data: Shareable.Share) {
        val shareContext = titleView.context
        val intent = MlnUriIntents.shareIntent(shareContext, data)
        shareContext.startActivity(intent)
    }

    /**
     * The frame is sized 16:9 from the display width in portrait or the display height otherwise.
     * For example, 1080 px gives floor(1080 / 1.777…) = 607 px high. If the context is not an
     * AppCompatActivity the metrics stay 0.
     */
    override fun setData(data: VideoData) {
        val ratio = 16.0f / 9.0f
        val d = DisplayMetrics()
        if (context is AppCompatActivity) {
            (context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(d)
        }
        val vW = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            d.widthPixels
        } else {
            d.heightPixels
        }
        val vH = floor(vW / ratio).toInt()
        aspectRatioFrame.setAspectRatio(ratio)
        val params = aspectRatioFrame.layoutParams
        params.height = vH
        params.width = vW
        aspectRatioFrame.layoutParams = params
        aspectRatioFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT)
        // The still image reuses the same params object, so it matches the video frame's size
        // exactly.
        stillView.layoutParams = params

        val sU = data.stillUrl
        // A null or blank still URL loads a fixed placeholder image instead.
        when {
            (sU != null && !sU.isBlank()) -> Picasso.with().load(Uri.parse(sU)).into(stillView)
            else -> Picasso.with().load(Uri.parse("http://media.example/templates/no_video.jpg")).into(stillView)
        }

        subCatView.bindOrHide(data.subCat, binder = SubcategoryLabelBinder(data))

        title = data.title
        titleView.bindOrHide(title) { text = title }

        // A null content value makes isBlank() null, and null != false is true, so null and blank
        // content both hide the view.
        if (data.content?.isBlank() != false) {
            contentView.visibility = View.GONE
        } else {
            contentView.visibility = View.VISIBLE
            contentView.text = data.content
        }

        setPubTime(data.pubTime)

        // The share button appears only when the item carries share data; the click uses the field
        // that detach later clears.
        if (data.shareData != null) {
            shareData = data.shareData
            shareButton.visibility = View.VISIBLE
            shareButton.setOnClickListener {
                share(shareData!!)
            }

        } else {
            shareButton.visibility = View.GONE
        }

        // Subtitles take the style and text size from the user's system caption settings.
        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()

        // Tapping either the content text or the show-more label toggles expansion.
        contentView.setOnClickListener(contentExpander)
        showMore.setOnClickListener(contentExpander)
        greyOutView()

        // The media source is built for the bound item
        mediaSource = if (data.videoUrl.isNullOrBlank()) {
            // A null source here leads setPlayer and playMedia to the error view.
            null
        } else {
            ExoUtils.buildMediaSource(context, data.videoUrl!!, data.videoExtension)
        }
    }

    /**
     * Pauses playback, saving the position, and clears any error view, but keeps the player
     * attached.
     */
    override fun stop() {
        pauseMedia()
        hideError()
    }

    /**
     * Expanded content is collapsed through its own click handler so a recycled card starts
     * collapsed. pauseMedia must run before removePlayer, because removePlayer stops the player
     * and resets its position, which would make the saved position 0.
     */
    override fun detach() {
        shareButton.setOnClickListener(null)
        shareData = null
        stillView.setOnClickListener(null)
        if (contentExpanded) contentView.callOnClick()
        contentView.setOnClickListener(null)
        showMore.setOnClickListener(null)
        pauseMedia()
        removePlayer()
        mediaSource = null
        title = null
    }

    /**
     * Adapts the frame to the real video shape; a height of 0 is treated as 1:1. For example,
     * 1920×1080 gives 1.777…, which is not below 16/9, so width is fixed; a 4:3 video gives 1.333,
     * so height is fixed.
     */
    private val videoListener = object : SimpleExoPlayer.VideoListener {
        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            val aspectRatio: Float
            if (height == 0) {
                aspectRatio = 1f
            } else {
                aspectRatio = width * pixelWidthHeightRatio / height
            }
            val sixteenByNine = 16f / 9f
            if (sixteenByNine > aspectRatio) {
                aspectRatioFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT)
            } else {
                aspectRatioFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)

            }
            aspectRatioFrame.setAspectRatio(aspectRatio)
        }

        // The first decoded frame is on the surface, so the shutter that covered the previous clip
        // is removed.
        override fun onRenderedFirstFrame() {
            shutterView.visibility = View.GONE
        }
    }

    /**
     * Toggles between two lines and unlimited lines, reloading the text from the presenter. When
     * the item view sits in a RecyclerView, the change is animated across the list.
     */
    private val contentExpander = View.OnClickListener {
        val parent = itemView.parent
        if (parent is RecyclerView) {
            TransitionManager.beginDelayedTransition(parent)
        }
        if (contentExpanded) {
            contentView.maxLines = 2
            contentView.text = presenter?.content
            showMore.text = context.getString(R.string.show_more)
        } else {
            contentView.maxLines = Integer.MAX_VALUE
            contentView.text = presenter?.content
            showMore.text = context.getString(R.string.show_less)
        }
        contentExpanded = !contentExpanded
    }

}
