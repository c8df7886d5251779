/*
 * Property delegate for a Boolean that asks the fragment's host activity to rebuild its options
 * menu each time the value actually changes.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.support.v4.app.ActivityCompat

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OptionsMenuInvalidator(val initial: Boolean, initialValue: Boolean, val fragment: VideoStreamFragment)
            : ObservableProperty<Boolean> (initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        // Assigning the value it already holds skips the menu rebuild.
        if (oldValue == newValue) return

        ActivityCompat.invalidateOptionsMenu(fragment.activity)
    }
}
