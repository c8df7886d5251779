package com.obdaro.android.mln.audio.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

/**
 * Handles and forwards a list of "media action" broadcast Intents to a listener.
 */
class AudioNotificationReceiver(
        listener: Listener,
        private val actions: List<String>
) : BroadcastReceiver() {

    private val listener: Listener? by WeakRef(listener)

    private val intentFilter: IntentFilter = IntentFilter().apply {
        actions.forEach {
            addAction(it)
        }
    }

    /**
     * Begin listening to broadcast actions and forward them to the listener.
     */
    fun connect(context: Context) {
        context.registerReceiver(this, intentFilter)
    }

    /**
     * Stop listening to action broadcasts and do not forward any more actions.
     */
    fun disconnect(context: Context) {
        try {
            context.unregisterReceiver(this)
        } catch (t: Throwable) {
            Timber.w("Error when attempting to unregister MediaReceiver: ${t.message}")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (action != null && actions.contains(action)) {
            listener?.onAction(action)
        } else {
            Timber.w("Ignoring unknown action $action")
        }
    }

    interface Listener {

        fun onAction(name: String)

    }
}
