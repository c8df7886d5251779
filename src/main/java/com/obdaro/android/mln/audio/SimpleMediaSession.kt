package com.obdaro.android.mln.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.players.SimplePlayer
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

/** Encapsulating player which exposes its state through a MediaSessionCompat
 * interface. Which functions can be called at any time is decided by the
 * actions published in the current playback state.
 *
 * The goals of this session are to:
 * > Abstract out the MediaSession interface for control outside of the MediaSession
 *   implementation
 * > Expose a unified play/pause/stop/skip session so that playlist handling and
 *   the actual mechanism of playing audio can be handled/swapped out without re-implementing
 *   that functionality
 */
class SimpleMediaSession(context: Context,
                         private val player: SimplePlayer) :
        SimplePlayer.Listener {

    /** States driven by the user, which are a conflation of both user driven actions and literal
     * playing state
     */
    enum class UserState {
        IDLE,
        PLAYING,
        PAUSED,
        STOPPED
    }

    var userState = UserState.IDLE
        private set
    val mediaSession: MediaSessionCompat
    private var positionUpdateSub: Subscription? = null

    private val contextRef by WeakRef(context)

    private var playlist: MutableList<PlayableAudioEntry> = mutableListOf()
    private var playIndex = -1
    private var attemptResume: Boolean = false

    // internal events
    private var metadata: MediaMetadataCompat
    private var sessionState: PlaybackStateCompat

    private var lastAudioEventUrl: String? = null // prevent rapid resume/pause events from producing duplicates

    init {
        this.player.setListener(this)

        this.mediaSession = MediaSessionCompat(context, javaClass.simpleName).also {
            it.setActive(true)
            it.setCallback(Callback(this))

            // receive transport controls and media buttons
            it.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        }

        metadata = MediaMetadataCompat.Builder().build()
        sessionState = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, -1, 1f).build()
    }

    /**
     * Load up the player with data to play from.
     *
     * If the urls are empty the session becomes idle, otherwise the entry at
     * startIndex becomes the active entry
     */
    fun load(urls: List<PlayableAudioEntry>, startIndex: Int = 0) {
        Timber.v("Loading player with startIndex = $startIndex : $urls")

        if (urls.isNotEmpty() && !(startIndex >= 0 && startIndex < urls.size)) {
            throw IllegalArgumentException("Invalid playlist starting index $startIndex (playlist size = ${urls.size})")
        }

        attemptResume = false
        playlist.clear()
        playlist.addAll(urls)

        if (playlist.isEmpty()) {
            setIdle()
        } else {
            setActiveEntry(startIndex)
        }
    }

    fun pause() {
        if(supportsAction(PlaybackStateCompat.ACTION_PAUSE)) {
            pausePlayer()
        } else {
            log("Unsupported action request to pause")
        }
    }

    fun play() {
        if(supportsAction(PlaybackStateCompat.ACTION_PLAY)) {
            playPlayer()
        } else {
            log("Unsupported action request to play")
        }
    }

    fun playPause() {
        if (!supportsAction(PlaybackStateCompat.ACTION_PLAY_PAUSE)) {
            log("Unsupported action request to playPause")
        } else {
            if (userState == UserState.PLAYING) pausePlayer() else playPlayer()
        }
    }

    fun seek(position: Long) {
        if (supportsAction(PlaybackStateCompat.ACTION_SEEK_TO)) {
            seekPlayer(position)
        } else {
            log("Unsupported action request to seek to $position")
        }
    }

    fun skip(next: Boolean = true) {
        val mask = if (next) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        val newIndex = if (next) playIndex + 1 else playIndex - 1

        if (supportsAction(mask)) {
            setActiveEntry(newIndex)
        } else {
            log("Unsupported action request to skip to $newIndex, playlist size = ${playlist.size}")
        }
    }

    fun stop() {
        if(supportsAction(PlaybackStateCompat.ACTION_STOP)) stopPlayer() else log("Unsupported action request to stop")
    }
    /**
     * Free up any resources that were in use by the media session
     */
    fun release() {
        mediaSession.isActive = false
        player.release()
        mediaSession.release()

        stopPositionUpdates()
    }

    override fun onPlayerStateChanged(state: SimplePlayer.State) {
        if (state == SimplePlayer.State.ENDED) {
            // advance to the next playlist entry when possible
            if (supportsAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)) {
                skip(true)
            } else {
                stop()
            }
        }
        updateSessionState()
    }

    /** Checks sessionState to see if the current action is allowed */
    private fun supportsAction(action: Long): Boolean {
        return (sessionState.actions and action) == action
    }

    private fun setIdle() {
        Timber.v("Setting session as idle")
        userState = UserState.IDLE
        player.stop()
        playIndex = -1
        updateMetadata()
        updateSessionState()
    }

    private fun setActiveEntry(index: Int) {
        Timber.v("Setting active Entry to $index (${playlist.size})")
        if (playlist.isEmpty() || index < 0 || index >= playlist.size) {
            throw IllegalStateException(
                    "Unable to set active entry outside playlist bounds (index=$index, size=${playlist.size}")
        }

        attemptResume = false // a new entry starts without resuming
        playIndex = index

        // decide whether to switch to the new active state and
        // do that behavior, unless the action is disallowed
        when (userState) {
            UserState.STOPPED, UserState.IDLE -> {
                // just switch over to the new state
                userState = UserState.STOPPED
            }

            UserState.PAUSED, UserState.PLAYING -> player.load(playlist[playIndex].audioUrl, attemptResume)
        }// don't change user state, but just start loading the new stack

        updateMetadata()
        updateSessionState()
    }

    private fun pausePlayer() {
        if (userState != UserState.PLAYING) {
            throw IllegalStateException("Unable to pause a player that is not running")
        }

        userState = UserState.PAUSED
        player.pause()
        updateSessionState()
    }

    private fun playPlayer() {
        Timber.v("Playing player")
        if (userState == UserState.IDLE || userState == UserState.PLAYING) {
            throw IllegalStateException("Unable to pause the session when the user state is $userState")
        }

        if (userState == UserState.STOPPED) player.load(playlist[playIndex].audioUrl, attemptResume)

        userState = UserState.PLAYING
        player.play()
        updateSessionState()
    }

    private fun seekPlayer(position: Long) {
        Timber.v("seeking player to position $position")
        if (userState == UserState.IDLE || userState == UserState.STOPPED || !player.isSeekable) {
            throw IllegalStateException(
                    "Unable to seek player user=$userState, seekable=${player.isSeekable}")
        }

        // allow the seek command without updating the sate of the user, just
        // pass along the request to the player and then update the session
        player.seek(position)
        updateSessionState()
    }

    private fun stopPlayer() {
        Timber.v("stopping player")
        if (userState == UserState.IDLE || userState == UserState.STOPPED) {
            throw IllegalStateException("Unable to stop player when userState = $userState")
        }

        player.stop()
        userState = UserState.STOPPED
        updateSessionState()
    }

    private fun updateMetadata() {
        val currentTrack: PlayableAudioEntry? = if (playlist.isNotEmpty()) playlist[playIndex] else null
        val entryContext = currentTrack?.audioUrl

        // skip the update when the track url matches the current media id
        if (entryContext != metadata.description.mediaId) {
            val builder = MediaMetadataCompat.Builder()

            // setup the base metadata stuff
            if (currentTrack != null) currentTrack.let {

                builder.apply {
                    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, it.audioUrl)
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, it.imageUrl)
                    putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, it.author)
                    putString(MediaMetadataCompat.METADATA_KEY_TITLE, it.title)
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it.title)
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it.author)
                    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.durationMs)
                    putString(METADATA_AUDIO_NAV_URL, it.locationUri.asStringUrl()) // extended field to assist in navigation for clicking on media views
                }

            }

            metadata = builder.build()

            Timber.d("setting metadata uri=%s icon=%s title=%s subtitle=%s duration=%s navuri=%s",
                    metadata.description.mediaUri,
                    metadata.description.iconUri,
                    metadata.description.title,
                    metadata.description.subtitle,
                    metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                    metadata.getString(METADATA_AUDIO_NAV_URL)
            )

            mediaSession.setMetadata(metadata)
        }
    }

    private fun updateSessionState() {

        val actions = availableActions
        val state = playbackStateEvent
        val position = player.positionMs

        Timber.d("updating session state player=${player.state} state=$state position=$position")

        val pos = if(position == -1L) -1L else {
            // a known position lets the next load attempt to resume
            attemptResume = true
            position
        }

        if(state == PlaybackStateCompat.STATE_PLAYING && state != sessionState.state ) {
            recordAudioPlayedMetric()
        }

        if (actions != sessionState.actions || pos != sessionState.position || state != sessionState.state) {
            sessionState = PlaybackStateCompat.Builder().setState(state, pos, 1f).setActions(actions).build()
            mediaSession.setPlaybackState(sessionState)

            if (state == PlaybackStateCompat.STATE_PLAYING && player.durationMs != -1L) {
                startPositionUpdates()
            } else {
                stopPositionUpdates()
            }
        }
    }

    private fun startPositionUpdates() {
        if (positionUpdateSub?.isUnsubscribed != false) {
            Timber.d("startingPosition updates with duration = ${player.durationMs}")
            updateMetadata() // update the duration-included metadata

            this.positionUpdateSub = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ elapsedSeconds ->
                        updateSessionState()
                    }) { error ->
                        Timber.e(error, "position update observable failed")
                    }
        }
    }

    private fun stopPositionUpdates() {
        positionUpdateSub?.unsubscribe()
    }

    /** Determine which actions can be used based on
     * the supertype userState, current player hooks
     * and position in playlist */
    private val availableActions: Long
        get() {
            val canSkipNext = if (playIndex < playlist.size - 1) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else 0L
            val canSkipPrevious = if (playIndex > 0) PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS else 0L
            val canSeek = if (player.isSeekable) PlaybackStateCompat.ACTION_SEEK_TO else 0L

            var actions = 0L
            when (userState) {
                UserState.IDLE -> {
                    if (playIndex >= 0 && playIndex < playlist.size) actions = (PlaybackStateCompat.ACTION_PLAY_PAUSE
                            or PlaybackStateCompat.ACTION_PLAY)
                }

                UserState.STOPPED ->
                    actions = (PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY
                            or canSkipNext or canSkipPrevious)

                UserState.PLAYING -> actions =
                        (PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE or canSeek
                                or canSkipNext or canSkipPrevious or PlaybackStateCompat.ACTION_STOP)

                UserState.PAUSED -> actions = (PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY
                        or canSeek or canSkipNext or canSkipPrevious or PlaybackStateCompat.ACTION_STOP)
            }

            return actions
        }

    @PlaybackStateCompat.State
    private val playbackStateEvent: Int
        get() {
            return when (player.state) {
                SimplePlayer.State.IDLE -> PlaybackStateCompat.STATE_NONE
                SimplePlayer.State.LOADING -> PlaybackStateCompat.STATE_BUFFERING
                SimplePlayer.State.PAUSED -> PlaybackStateCompat.STATE_PAUSED
                SimplePlayer.State.PLAYING -> PlaybackStateCompat.STATE_PLAYING
                SimplePlayer.State.ENDED -> PlaybackStateCompat.STATE_STOPPED
                SimplePlayer.State.ERROR -> PlaybackStateCompat.STATE_ERROR
            }
        }

    fun recordAudioPlayedMetric() {
        val context = this.contextRef
        val entry = if(playlist.isEmpty() || playIndex < 0 || playIndex >= playlist.size) {
            null
        } else {
            playlist[playIndex]
        }

        if(entry != null && context != null && entry.audioUrl != lastAudioEventUrl ) {
            val session = MLNSession.getExistingInstance(context)
            val event = session.eventFactory.createMediaOpen(entry.categoryName, entry.subCatName, MediaItem.MediaType.AUDIO, entry.audioUrl)

            session.recordEvent(event)

            lastAudioEventUrl = entry.audioUrl
        }
    }

    private fun log(msg: String) {
        Timber.w("[u=%s,p=%s,i=%s,l=%s] %s", userState, player.state, playIndex, playlist.size, msg)
    }

    private class Callback(val session: SimpleMediaSession) : MediaSessionCompat.Callback() {

        override fun onPause() {
            super.onPause()
            Timber.i("Callback is calling pause")
            session.pause()
        }

        override fun onPlay() {
            super.onPlay()
            session.play()
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            session.seek(pos)
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            session.skip(true)
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            session.skip(false)
        }

        override fun onStop() {
            super.onStop()
            session.stop()
        }
    }
    companion object {
        /** Metadata key for nav uri to properly deep link any clicked notifications */
        @JvmStatic
        val METADATA_AUDIO_NAV_URL =
                SimpleMediaSession::class.java.canonicalName + ".METADATA_AUDIO_NAV_URL"
    }
}
