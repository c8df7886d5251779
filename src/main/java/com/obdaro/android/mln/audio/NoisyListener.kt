/*
 * Pauses playback through AudioService.Control when the audio-becoming-noisy broadcast arrives.
 * register and unregister must be paired, and isRegistered tracks the pairing. Calling unregister
 * while not registered only logs a warning, and any throwable from unregisterReceiver is logged
 * and swallowed. In every case the flag is cleared afterwards.
 */
package com.obdaro.android.mln.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import timber.log.Timber

class NoisyListener : BroadcastReceiver() {

    var isRegistered = false
        private set

    private val intentFilter = IntentFilter().apply {
        addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }

    fun register(context: Context){
        // The flag is set before the call, so it reads true even if registerReceiver throws.
        isRegistered = true
        context.registerReceiver(this, intentFilter)
    }

    fun unregister(context: Context) {
        if (!isRegistered) {
            Timber.w("Attempting to unregister NoisyListener while unregistered %s",this)
        } else {
            try {
                context.unregisterReceiver(this)
            } catch (t: Throwable){
                Timber.d("Failed to unregister noisy listener : %s", t.message)
            }
        }
        isRegistered = false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent == null) {
            Timber.w("Received a null broadcast intent")
            return
        }

        if(context == null){
            Timber.w("Received a broadcast without an context in it")
            return
        }

        // Actions other than the noisy broadcast are ignored.
        when(intent.action){
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> AudioService.Control.pause(context)
        }
    }
}
