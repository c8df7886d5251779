/*
 * Turns AudioManager focus requests into an Observable of AudioFocus values. Each subscription
 * registers its own focus listener, asks for focus, and abandons it when unsubscribed. request()
 * maps the raw focus codes to the enum and delivers them on the main thread.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.media.AudioManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.add
import rx.observers.SafeSubscriber
import timber.log.Timber

class RxAudioManager (manager : AudioManager,
                      val stream: Int,
                      val request: Int)
  : Observable.OnSubscribe<Int>
{

  private val managerRef by WeakRef (manager)

  override fun call (sub: Subscriber<in Int>) {
    val sub2 = SafeSubscriber (sub)
    val mm = managerRef
    // If the manager is gone, the stream completes without emitting, and no focus is requested.
    if (null == mm) {
      sub2.onCompleted()
      return
    }

    val focusListener =
        AudioManager.OnAudioFocusChangeListener(fun(focus: Int) {
          if (!sub2.isUnsubscribed) {
            sub2.onNext(focus)
          }
        })

    // give the focus back once the subscriber goes away
    sub2.add {mm.abandonAudioFocus(focusListener)}

    val focusRequest = mm.requestAudioFocus (focusListener, stream, request)
    // A grant at request time is sent as GAIN at once, so subscribers can start without waiting
    // for a listener callback.
    if (focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && !sub2.isUnsubscribed) {
      Timber.i ("Immediately marking focus as granted")
      sub2.onNext(AudioManager.AUDIOFOCUS_GAIN)
    }
  }

  enum class AudioFocus { GAINED, LOST, LOST_TRANSIENT, LOST_CAN_DUCK }

  companion object {

    @JvmStatic @JvmName ("request")
    fun request (context: Context, streamType: Int, durationHint: Int) : Observable<AudioFocus> {
      val manager = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
      return Observable.create (RxAudioManager(manager, streamType, durationHint))
          .map { focus: Int ->
            when (focus) {
              AudioManager.AUDIOFOCUS_GAIN -> AudioFocus.GAINED
              AudioManager.AUDIOFOCUS_LOSS -> AudioFocus.LOST
              AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> AudioFocus.LOST_TRANSIENT
              AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> AudioFocus.LOST_CAN_DUCK
              else -> throw IllegalStateException("Unknown focus type $focus")
            }
          }
          .onBackpressureLatest()
          .observeOn(AndroidSchedulers.mainThread())
    }
  }

}
