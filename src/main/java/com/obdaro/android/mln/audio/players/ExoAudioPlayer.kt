/*
 * Wraps an ExoPlayer instance behind the SimplePlayer interface. `load` first asks the resolver,
 * asynchronously, to turn a uri into playable URLs. It then builds an HLS or extractor media
 * source for each URL and prepares the player with them. Every ExoPlayer callback that reports
 * progress goes through `updateState`, which combines ExoPlayer's playback state with the local
 * `isCleared` and `isResolving` flags into one SimplePlayer.State and pushes it to the listener.
 * The same two flags make the position and duration getters return -1 and `isSeekable` return
 * false, so callers see no stale values while nothing is prepared.
 */
package com.obdaro.android.mln.audio.players

import android.content.Context
import android.net.Uri
import android.os.Handler

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

import rx.android.schedulers.AndroidSchedulers
import rx.Subscription

import timber.log.Timber

class ExoAudioPlayer(
    context: Context,
    private val resolver: PlaylistResolver,
    private val handler: Handler
) : Player.EventListener, SimplePlayer {

    var stateListener: SimplePlayer.Listener? = null
        private set

    /**
     * Holds the last state computed by `updateState`; it stays IDLE until the first callback or
     * resolver failure.
     */
    private var playerState: SimplePlayer.State = SimplePlayer.State.IDLE

    /**
     * True from the start of `load` until `loadUrls` prepares the player or `clearPlayer` cancels
     * the resolution; a resolver error leaves it set.
     */
    private var isResolving = false

    private var resolverSubscription: Subscription? = null

    val exoplayer: SimpleExoPlayer
    private val extractors: DefaultExtractorsFactory
    private val dataSourceFactory: DefaultHttpDataSourceFactory

    init {
        val trackSelector = DefaultTrackSelector(AdaptiveTrackSelection.Factory(DefaultBandwidthMeter()))
        val loadControl = DefaultLoadControl()
        // Extension renderers are turned off, so playback relies only on the renderers built into
        // the library.
        val renderFactory = DefaultRenderersFactory(context, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

        exoplayer = ExoPlayerFactory.newSimpleInstance(renderFactory, trackSelector, loadControl)
        // Registering here is what routes ExoPlayer's callbacks below into `updateState`.
        exoplayer.addListener(this)

        extractors = DefaultExtractorsFactory()
        // 8 second connect/read timeouts, cross-protocol redirects allowed
        dataSourceFactory = DefaultHttpDataSourceFactory("ExoAudioPlayer-user-agent", null, 8000, 8000, true)
    }

    override fun setListener(listener: SimplePlayer.Listener) {
        this.stateListener = listener
    }

    /**
     * True until a media source has been prepared, and set again by `stop` and `release`; while it
     * is true, `updateState` reports IDLE whatever ExoPlayer says.
     */
    private var isCleared = true
    override fun load(uri: String, resume: Boolean) {
        // Cancelling the earlier subscription stops a slow earlier resolution from preparing the
        // player after this newer load.
        clearPlayer()
        isResolving = true
        resolverSubscription = resolver
            .getPlayableUrls(uri)
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { urls ->
                    loadUrls(urls, resume)
                },
                { t ->
                    Timber.e(t, "Failed to resolve playlist for uri $uri")
                    // `isResolving` stays true on this path, so the getters keep returning -1
                    // until the next `load`, `stop` or `release`.
                    updateState(error = true)
                })
    }

    override fun play() {
        exoplayer.playWhenReady = true
    }

    override fun pause() {
        exoplayer.playWhenReady = false
    }

    override fun stop() {
        clearPlayer()
        isCleared = true
        exoplayer.playWhenReady = false
        // The IDLE state that ExoPlayer reports after this call maps to IDLE, because `isCleared`
        // is already set.
        exoplayer.stop()
    }

    override fun seek(pos: Long) {
        exoplayer.seekTo(pos)
    }

    override fun duck(duck: Boolean) {
        // Ducking only lowers the volume to 30% and keeps playing; passing false restores full
        // volume.
        exoplayer.volume = if (duck) 0.3F else 1.0F
    }

    override fun release() {
        Timber.i("ExoPlayer released, warnings about sending a message to a Handler on a dead thread can be ignored")
        clearPlayer()
        isCleared = true
        exoplayer.release()
    }

    override val isSeekable: Boolean get() = !isCleared && !isResolving && getCurrentWindow()?.isSeekable ?: false

    override val durationMs: Long
        get() {
            val duration = exoplayer.duration

            // An unknown duration and an unprepared player both read as -1. For example, a live
            // stream whose duration is C.TIME_UNSET gives -1.
            return if (isCleared || isResolving || duration == C.TIME_UNSET) {
                -1
            } else {
                duration
            }
        }

    override val positionMs: Long
        get() {
            val position = exoplayer.currentPosition

            return if (isCleared || isResolving || position == C.TIME_UNSET) {
                -1
            } else {
                position
            }
        }

    override val state: SimplePlayer.State get() = playerState

    // ExoPlayer EventListener Callbacks //////////////////////////

    override fun onLoadingChanged(isLoading: Boolean) {
        Timber.v("onLoadingchanged($isLoading)")
        updateState(isLoading = isLoading)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
        // no-op
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        Timber.v("onPlayerError($error)")
        updateState(error = true)
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
        Timber.v("onTimelineChanged($timeline, $manifest)")
        updateState()
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {

    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Timber.v("onPlayerStateChanged($playWhenReady, $playbackState)")
        updateState(state = playbackState, playWhenReady = playWhenReady)
    }

    override fun onPositionDiscontinuity() {
        Timber.v("onPositionDiscontinuity()")
        updateState()
    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    ///////////////////////////////////////////////////////////////

    private val _window by lazy { Timeline.Window() }

    /**
     * Fills the one shared `_window`, so the object it returns is overwritten by the next call.
     */
    private fun getCurrentWindow(): Timeline.Window? {
        val timeline = exoplayer.currentTimeline

        return if (timeline != null) {
            val windowIndex = exoplayer.currentWindowIndex

            // An empty timeline has a windowCount of 0, so this check returns null instead of
            // reading a window that does not exist.
            if (windowIndex >= 0 && windowIndex < timeline.windowCount) {
                timeline.getWindow(windowIndex, _window)
            } else null
        } else null
    }

    private fun clearPlayer() {
        resolverSubscription?.unsubscribe()
        isResolving = false
    }

    private fun loadUrls(uri: List<String>, resume: Boolean) {

        if (uri.isEmpty()) throw IllegalArgumentException("Unable to load an empty list of uris")

        Timber.d("Loading audio for $uri")
        val sources = uri.asSequence()
            .map { Uri.parse(it) }
            .map { uri ->
                val str = uri.toString()
                // The choice rests only on the text suffix: ".../live.m3u8" gets an HLS source,
                // and ".../a.mp3" goes to the extractor source.
                if (str.endsWith(".m3u8")) {
                    Timber.v("Creating HLS media source for $uri")
                    HlsMediaSource(uri, dataSourceFactory, handler, null)
                } else {
                    Timber.v("Creating Extractor source for $uri")
                    ExtractorMediaSource(uri, dataSourceFactory, extractors, handler, null)
                }
            }
            .map { it as MediaSource }
            .toList()
            .toTypedArray()

        // A single source is used as it is; several are joined into one source that plays them in
        // list order.
        val source = if (sources.size == 1) sources[0] else ConcatenatingMediaSource(*sources)

        Timber.i("Preparing exoplayer with media source $source")

        // Both flags are reset before `prepare`, so the state changes that `prepare` triggers map
        // to real playback states instead of IDLE or LOADING.
        isResolving = false
        isCleared = false
        // With resume true, neither position nor state is reset; with resume false, both are
        // reset, so playback starts from the default position.
        exoplayer.prepare(source, !resume, !resume)
    }

    private fun updateState(
        isLoading: Boolean = exoplayer.isLoading,
        state: Int = exoplayer.playbackState,
        playWhenReady: Boolean = exoplayer.playWhenReady,
        error: Boolean = false
    ) {

        // The order of checks decides the result. An error beats everything, and `isCleared`
        // forces IDLE even if ExoPlayer reports READY. For example, READY with playWhenReady false
        // and no flags set gives PAUSED.
        playerState = when {
            error -> SimplePlayer.State.ERROR
            isCleared -> SimplePlayer.State.IDLE
            state == Player.STATE_IDLE -> SimplePlayer.State.IDLE
            state == Player.STATE_BUFFERING || isResolving -> SimplePlayer.State.LOADING
            state == Player.STATE_READY -> if (playWhenReady) SimplePlayer.State.PLAYING else SimplePlayer.State.PAUSED
            state == Player.STATE_ENDED -> SimplePlayer.State.ENDED
            else -> SimplePlayer.State.IDLE
        }

        // `isLoading` is only logged; it never changes the computed state.
        Timber.d("Updated state to $playerState (isLoading=$isLoading state=$state playWhenReady=$playWhenReady error=$error)")

        // The listener is called on every update, even when the state did not change.
        stateListener?.onPlayerStateChanged(playerState)
    }
}
