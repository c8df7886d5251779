/*
 * Drives a media notification view from media-session callbacks. The MediaSessionInteractor
 * reports metadata, position and playback state through the Listener methods, and each one caches
 * the values in fields and calls syncView. syncView derives an IDLE, FOREGROUND or BACKGROUND
 * state and makes only the View calls needed to move from the last applied state to the new one.
 * Nothing reaches a view until attach has run, while detach returns to IDLE and disconnects the
 * controller. previous, next and playPause send user actions back to the controller.
 */
package com.obdaro.android.mln.audio.notification

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.mlndata.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class AudioNotificationPresenter(val controller: MediaSessionInteractor) :
MediaSessionInteractor.Listener {

    /**
     * While this is null, syncView does nothing, but the callbacks still update the cached fields
     * below, so a view attached later gets current data.
     */
    private var viewRef: View? by WeakRef()
    /**
     * Last state applied to the view. attach resets it to IDLE so a new view goes through the full
     * createNotification path.
     */
    private var viewState = ViewState.IDLE

    private var hasPrevious = false
    private var hasNext = false
    private var isPlaying = false
    private var isLoading = false

    private var metadata: AudioMetadata? = null
    private var position: Long? = null
    /**
     * Whether a notification should exist at all, independent of playback; showing while paused
     * gives BACKGROUND.
     */
    private var isShowing = false

    /**
     * The setter syncs at once; setting false moves the view to IDLE, which clears the
     * notification and disables the receiver.
     */
    var showing
        get() = isShowing
        set(value) {
            isShowing = value
            syncView()
        }

    fun attach(view: View) {
        this.viewRef = view
        this.viewState = ViewState.IDLE
        controller.connect(this)
        syncView()
    }

    fun detach() {
        viewRef = null
        viewState = ViewState.IDLE
        controller.disconnect()
    }

    fun previous() {
        controller.skipToPrevious()
    }

    fun next() {
        controller.skipToNext()
    }

    /**
     * Decides from the last reported session state; while buffering, isPlaying is false, so play
     * is sent.
     */
    fun playPause() {
        if (isPlaying) {
            controller.pause()
        } else {
            controller.play()
        }
    }

    override fun onMetaDataChanged(metadata: AudioMetadata?) {
        // Equal metadata is skipped, so setMetadata runs only when the data really changes.
        if (this.metadata != metadata) {
            this.metadata = metadata
            syncView(dataUpdate = true)
        }
    }

    override fun onPositionChanged(position: Long) {
        this.position = position
        syncView()
    }

    /**
     * Example: actions holds only the ACTION_SKIP_TO_NEXT bit and state is STATE_PLAYING, giving
     * hasNext true, hasPrevious false and isPlaying true; if any flag differs from before, the
     * view's actions are refreshed.
     */
    override fun onStateChanged(state: Int, actions: Long) {
        val newPrev = (actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L
        val newNext = (actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L
        val newPlaying = state == PlaybackStateCompat.STATE_PLAYING
        val newLoading = state == PlaybackStateCompat.STATE_BUFFERING

        val changed = newPrev != hasPrevious
            || newNext != hasNext
            || newPlaying != isPlaying
            || newLoading != isLoading

        hasPrevious = newPrev
        hasNext = newNext
        isPlaying = newPlaying
        isLoading = newLoading

        // Playback forces the notification on; the field is set directly, and the changed check
        // below performs the sync.
        if (isPlaying && !isShowing) {
            isShowing = true
        }

        if (changed) {
            syncView(actionUpdate = true)
        }
    }

    /**
     * Clearing isShowing sends the next sync to IDLE, which removes the notification, and the null
     * metadata means a later notification starts empty.
     */
    override fun onSessionDied() {
        isShowing = false
        hasPrevious = false
        hasNext = false
        isPlaying = false
        metadata = null
        syncView()
    }

    /**
     * The two flags only narrow what is pushed when the view stays visible; creating a
     * notification pushes everything regardless.
     */
    fun syncView(
            dataUpdate: Boolean = false,
            actionUpdate: Boolean = false
    ) {
        viewRef?.let { view ->
            val newState = when {
                !isShowing -> ViewState.IDLE
                isPlaying -> ViewState.FOREGROUND
                else -> ViewState.BACKGROUND
            }

            val isForeground = newState == ViewState.FOREGROUND

            if (viewState != newState) {
                Timber.i("syncing view from $viewState -> $newState")
            }

            when {
                viewState == ViewState.IDLE && newState != ViewState.IDLE -> {
                    createNotification(view)
                    view.setReceiverEnabled(true)
                    view.setForeground(isForeground)
                }
                viewState != ViewState.IDLE && newState == ViewState.IDLE -> {
                    view.setReceiverEnabled(false)
                    // Foreground is stopped only when the notification being cleared was the
                    // foreground one.
                    view.clearNotification(viewState == ViewState.FOREGROUND)
                }
                viewState != ViewState.IDLE && newState != ViewState.IDLE -> {
                    if (actionUpdate) {
                        view.setActions(hasPrevious, hasNext, isPlaying)
                        view.setLoading(isLoading)
                    }

                    if (dataUpdate) {
                        view.setMetadata(
                                icon = metadata?.iconUrl,
                                title = metadata?.title,
                                description = metadata?.description,
                                navUri = metadata?.navUri
                        )
                    }

                    // Position is pushed on every visible sync, so each onPositionChanged ends in
                    // updateNotification or setForeground.
                    updatePosition(view)

                    // A FOREGROUND to BACKGROUND change, or the reverse, goes through
                    // setForeground instead of updateNotification.
                    if (viewState != newState) {
                        Timber.d("Setting notification to foreground=%B", isForeground)
                        view.setForeground(isForeground)
                    } else {
                        view.updateNotification()
                    }
                }
            }

            // Stored only inside the let, so with no view attached the previous state is kept.
            viewState = newState
        }
    }

    private fun createNotification(view: View) {
        view.setActions(hasPrevious, hasNext, isPlaying)
        view.setMetadata(
                icon = metadata?.iconUrl,
                title = metadata?.title,
                description = metadata?.description,
                navUri = metadata?.navUri
        )
        view.setLoading(isLoading)
        updatePosition(view)
    }

    private fun updatePosition(view: View) {
        view.setPosition(when {
            // Example: while paused, or when the duration is 0 or the metadata is null, the view
            // gets null instead of a position.
            isPlaying && (metadata?.duration ?: 0L) > 0L -> position
            else -> null
        })
    }

    private enum class ViewState {
        IDLE,
        FOREGROUND,
        BACKGROUND
    }

    interface View {

        fun setForeground(foreground: Boolean)

        fun setActions(
                hasPrevious: Boolean,
                hasNext: Boolean,
                isPlaying: Boolean
        )

        fun setMetadata(
                icon: String?,
                title: String?,
                description: String?,
                navUri: MlnUri?
        )

        fun setPosition(position: Long?)

        fun setLoading(isLoading: Boolean)

        fun setReceiverEnabled(enable: Boolean)

        fun updateNotification()

        fun clearNotification(stopForeground: Boolean)
    }

}
