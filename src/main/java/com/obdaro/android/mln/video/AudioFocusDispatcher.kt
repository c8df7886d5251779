/*
 * Gates play requests from an ExoPlayer control view on audio focus: a pause goes straight to the
 * player, while a play request only asks for music-stream focus, and the player starts once focus
 * is gained. All other controls go to PlaybackControlView.DEFAULT_CONTROL_DISPATCHER. One focus
 * subscription is held at a time, and clear() drops it.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.media.AudioManager
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.exoplayer2.ui.PlaybackControlView.ControlDispatcher as CD
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Subscription
import timber.log.Timber

class AudioFocusDispatcher (context: Context)
  : CD by PlaybackControlView.DEFAULT_CONTROL_DISPATCHER
{

  private val contextRef : Context? by WeakRef ( context )
  private var lastPlayer: Player? by WeakRef<Player> ()
  private var lastPlayWhenReady : Boolean? = null
  private var focusSub : Subscription? = null
  private var ducking  = false

  fun clear () {
    focusSub?.unsubscribe()
    focusSub = null
  }

  override fun dispatchSetPlayWhenReady (player: Player, playWhenReady: Boolean): Boolean {
    // A new player or a pause drops the old focus subscription and the duck flag. A repeated play
    // on the same player keeps the flag and only replaces the subscription below.
    if (player != lastPlayer || true != playWhenReady) {
      resetState()
    }
    lastPlayer = player

    lastPlayWhenReady = playWhenReady
    val ctx = contextRef
    if (null == ctx) {
      Timber.i ("Unable to dispatch control because context is null")
      return true
    } else if (false == playWhenReady) {
      player.playWhenReady = false

    } else if (true == playWhenReady) {
      Timber.d ("Requesting audio focus for player %s", player)
      focusSub?.unsubscribe()

      // The player is not started here; playWhenReady turns true only when GAINED reaches
      // onFocusChange on the main thread.
      focusSub = RxAudioManager.request (ctx, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
          .subscribe({ focus -> onFocusChange (player, focus) })
    }
    return true
  }

  private fun resetState() {
    focusSub?.unsubscribe()
    focusSub = null
    ducking = false
  }

  // Both kinds of loss pause the player, and because the subscription stays open, a later GAINED
  // resumes play. Ducking halves the volume to 0.5 only on a SimpleExoPlayer, and GAINED restores
  // 1.0 only if the flag was set.
  private fun onFocusChange (player: Player, focus: RxAudioManager.AudioFocus) {
    Timber.d ("Audio focus changed to %s for player %s", focus, player)
    when (focus) {
      RxAudioManager.AudioFocus.LOST -> {
        player.playWhenReady = false
      }

      RxAudioManager.AudioFocus.LOST_TRANSIENT -> {
        player.playWhenReady = false
      }

      RxAudioManager.AudioFocus.LOST_CAN_DUCK -> {
        if (player is SimpleExoPlayer) {
          ducking = true
          player.volume = .5f
        }
      }

      RxAudioManager.AudioFocus.GAINED -> {
        player.playWhenReady = true
        if (ducking) {
          ducking = false
          if (player is SimpleExoPlayer) {
            player.volume = 1f
          }
        }
      }
    }
  }

}
