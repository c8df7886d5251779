/*
 * Tracks whether the media session is playing this presenter's station and mirrors that onto a
 * View. Metadata callbacks record the session's current URL and state callbacks record whether it
 * plays. togglePlayPause uses both to choose between starting this station anew and pausing or
 * resuming through the interactor.
 */
package com.obdaro.android.mln.audio.views

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

class StreamingAudioPresenter(
    val audioUrl: String
) : MediaSessionInteractor.Listener {

  interface View {
    fun setPlaying(isPlaying: Boolean)
    fun startAudio()
  }

  /**
   * Null while detached, and calls made through it are then skipped.
   */
  private var viewRef: View? by WeakRef<View>(null)
  private var sessionInteractor: MediaSessionInteractor? = null

  /**
   * True from attach until detach or session death; the interactor is connected only while this
   * holds.
   */
  private var isConnected = false
  private var isPlaying = false
  private var playingUrl: String? = null

  fun attach(view: View) {
    viewRef = view
    view.setPlaying(isPlaying)

    isConnected = true
    sessionInteractor?.connect(this)
  }

  fun detach() {
    viewRef = null

    isConnected = false
    sessionInteractor?.disconnect()
  }

  fun setInteractor(interactor: MediaSessionInteractor?) {
    val oldInteractor = sessionInteractor
    sessionInteractor = interactor
    // While attached, a swap disconnects the old interactor and connects the new one; while
    // detached, the interactor is only stored and gets connected by the next attach.
    if (isConnected) {
      oldInteractor?.disconnect()
      sessionInteractor?.connect(this)
    }
  }

  fun togglePlayPause() {
    val interactor = sessionInteractor
    // If the session plays another URL, playingUrl differs and this station is loaded. The same
    // happens when it is this URL, nothing is playing and there is no interactor. Otherwise the
    // interactor toggles.
    if (audioUrl != playingUrl || (!isPlaying && interactor == null)) {
      viewRef?.startAudio()
    } else interactor?.also {
      if (isPlaying) it.pause()
      else it.play()
    }
  }

  override fun onMetaDataChanged(metadata: AudioMetadata?) {
    val wasThisStation = playingUrl == audioUrl
    playingUrl = metadata?.url
    // Turns the view off only when the session moves away from this station while it was playing.
    if (wasThisStation && playingUrl != audioUrl && isPlaying) viewRef?.setPlaying(false)
  }

  override fun onPositionChanged(position: Long) {
    // no-op
  }

  override fun onStateChanged(state: Int, actions: Long) {
    val nowPlaying = state == PlaybackStateCompat.STATE_PLAYING
    // isPlaying follows the session whatever the URL, but the view is told only about changes on
    // this station; another station starting sets isPlaying without a view update.
    val playingChanged = playingUrl == audioUrl && nowPlaying != isPlaying
    isPlaying = nowPlaying
    if (playingChanged) viewRef?.setPlaying(isPlaying)
  }

  override fun onSessionDied() {
    isPlaying = false
    // Left disconnected, so a later setInteractor does not connect until the next attach.
    isConnected = false
    viewRef?.setPlaying(isPlaying)
  }
}
