/*
 * Defines a fullscreen and screen-control service that callers find through
 * Context.getSystemService under this interface's canonical class name. Every request is keyed by
 * a subcategory id. Util bundles the lookup, a rotation check for any object, and a player
 * listener that drives keepScreenOn from playback state.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.view.View

import com.obdaro.android.mln.app.ui.stream.video.BasePlayerEventListener
import com.google.android.exoplayer2.Player
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

interface FullscreenManagerService {

    interface Client {
        fun isRotationAllowed(): Boolean
    }

    fun setFullscreenUiFlags(subcatId: String, fullscreen: Boolean)
    fun pinViewToDecor(subcatId: String, view: View)
    fun clearPinnedDecorView(subcatId: String)
    fun useRotationSensors(subcatId: String)
    fun forcePortraitTillRotate(subcatId: String)
    fun keepScreenOn(subcatId: String, screenOn: Boolean)

    fun getOrientation(): Int
    fun isFullscreen(): Boolean
    fun isEnabled(): Boolean

    object Util {
        @JvmField
        val SERVICE_NAME = FullscreenManagerService::class.java.canonicalName!!

        @JvmStatic
        fun getService(context: Context): FullscreenManagerService? =
            context.getSystemService(SERVICE_NAME) as? FullscreenManagerService

        @JvmStatic
        fun allowsRotation(item: Any?) = (item as? Client)?.isRotationAllowed() == true

        @JvmStatic
        fun getWakeScreenOnPlayListener(context: Context, subcat: String): Player.EventListener =
            object: Player.EventListener by BasePlayerEventListener() {
                // The context is held weakly so a long-lived player does not keep it alive. Once
                // it is collected, contextRef is null and events are ignored.
                private val contextRef by WeakRef(context)
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Only the READY state changes the flag, so buffering or ended states leave it
                    // as it was. Pausing while ready passes playWhenReady=false and releases
                    // screen-on.
                    if(playbackState == Player.STATE_READY) contextRef?.let {
                        getService(it)?.keepScreenOn(subcat, playWhenReady)
                    }
                }
        }
    }
}
