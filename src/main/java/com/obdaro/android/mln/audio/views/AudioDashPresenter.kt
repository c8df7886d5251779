/*
 * Mirrors a media session's playback state, allowed actions, metadata and position, and pushes
 * them to whichever View is attached. The MediaSessionInteractor.Listener callbacks update the
 * cached fields and call the matching publish methods, which do nothing while no view is attached.
 * attachView connects the interactor and replays every cached value, so a newly attached view
 * starts in sync. The control methods check the cached action flags before forwarding a command to
 * the interactor.
 */
package com.obdaro.android.mln.audio.views

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class AudioDashPresenter(val sessionInteractor: MediaSessionInteractor) :
  MediaSessionInteractor.Listener {
  interface View {
    fun setTimeline(isEnabled: Boolean, isSeekable: Boolean)
    fun setPosition(positionMs: Int, durationMs: Int)
    fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean)
    fun setMetadata(metadata: AudioMetadata?)
    fun releaseSession()
  }

  private var metadata: AudioMetadata? = null

  private var hasNext = false
  private var hasPrevious = false
  private var isSeekable = false
  private var isPlaying = false
  private var isLoading = false
  private var hasTimeline = false
  /**
   * -1 marks a position or duration that is not known yet.
   */
  private var position = -1L
  private var duration = -1L

  private var viewRef : View? by WeakRef(null)

  fun attachView(view: View) {
    // Callbacks that arrive before viewRef is set only update the cached fields; the publish calls
    // below then replay them to the view.
    sessionInteractor.connect(this)
    viewRef = view
    publishState()
    publishMetadata()
    publishTimeline()
    publishPosition()
  }

  fun detachView() {
    viewRef = null
    sessionInteractor.disconnect()
  }

  fun skipToPrevious() {
    if (hasPrevious) {
      sessionInteractor.skipToPrevious()
    }
    else {
      Timber.w("Attempting to skip to previous without a previous")
    }
  }

  fun skipToNext() {
    if (hasNext) {
      sessionInteractor.skipToNext()
    }
    else {
      Timber.w("Attempting to skip to next without having a next")
    }
  }

  fun seekTo(positionMs: Long) {
    if (isSeekable) {
      sessionInteractor.seekTo(positionMs)
    }
    else {
      Timber.w("Attempting to seek while un-seekable")
    }
  }

  /**
   * Buffering leaves isPlaying false, so pressing this while loading sends play rather than pause.
   */
  fun pausePlay() {
    if (isPlaying) {
      sessionInteractor.pause()
    } else {
      sessionInteractor.play()
    }
  }

  fun stop() {
    sessionInteractor.stop()
  }

  override fun onMetaDataChanged(metadata: AudioMetadata?) {
    this.metadata = metadata
    // Null metadata gives -1, and so does metadata without a duration; hasTimeline is then false,
    // as it is for a duration of 0.
    val duration = metadata?.duration ?: -1L
    // The timeline and position are republished only when the duration changes, so a metadata
    // update with the same duration refreshes only the title and artwork.
    if (duration != this.duration) {
      this.duration = duration
      hasTimeline = duration > 0
      publishTimeline()
      publishPosition()
    }
    publishMetadata()
  }

  override fun onPositionChanged(position: Long) {
    this.position = position
    publishPosition()
  }

  override fun onStateChanged(state: Int, actions: Long) {
    isLoading = state == PlaybackStateCompat.STATE_BUFFERING
    isPlaying = state == PlaybackStateCompat.STATE_PLAYING

    // Each flag is a bit test on the actions mask: a mask that contains the ACTION_SEEK_TO bit
    // makes isSeekable true, and a mask without it makes it false.
    hasNext = actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L
    hasPrevious = actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L
    isSeekable = actions and PlaybackStateCompat.ACTION_SEEK_TO != 0L

    publishState()
    // The timeline is republished because isSeekable may have changed; the position is not
    // republished here.
    publishTimeline()
  }

  override fun onSessionDied() {
    // Only the view is told; the cached state is left as it was.
    viewRef?.releaseSession()
  }

  private fun publishState() {
    viewRef?.updateState(hasNext, hasPrevious, isLoading, isPlaying)
  }

  private fun publishMetadata() {
    viewRef?.setMetadata(metadata)
  }

  private fun publishTimeline() {
    viewRef?.setTimeline(hasTimeline, isSeekable)
  }

  private fun publishPosition() {
    if (hasTimeline) {
      // Longs are narrowed to Int for the view; no position is sent until the duration is
      // positive.
      viewRef?.setPosition(position.toInt(), duration.toInt())
    }
  }
}
