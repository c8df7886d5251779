/*
 * Makes a token callback property observable: each time a new callback is assigned, it is called
 * at once with the token AudioService.Connection holds at that moment. Assigning null does
 * nothing.
 */
package com.obdaro.android.mln.audio

import android.support.v4.media.session.MediaSessionCompat
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class TokenCallbackDelegate(
    private val initialValue: Any?,
    initialCallback: ((MediaSessionCompat.Token?) -> Unit)?,
    private val connection: AudioService.Connection
) : ObservableProperty<((MediaSessionCompat.Token?) -> Unit)?>(initialCallback) {

    // Hands the connection's current token to each newly assigned callback
    override fun afterChange(
        property: KProperty<*>,
        oldValue: ((MediaSessionCompat.Token?) -> Unit)?,
        newValue: ((MediaSessionCompat.Token?) -> Unit)?
    ) {
        newValue?.invoke(connection.token)
    }
}
