/*
 * A Boolean property delegate that invalidates the options menu of the fragment's activity after
 * each change of value.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.fragments

import android.support.v4.app.ActivityCompat
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OptionsMenuInvalidator(
    private val initial: Boolean,
    initialValue: Boolean,
    private val fragment: GalleryStreamFragment
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Boolean,
        newValue: Boolean
    ) {
        // afterChange also runs when the same value is assigned again, so this check avoids
        // rebuilding the menu for nothing.
        if (oldValue != newValue) {
            ActivityCompat.invalidateOptionsMenu(fragment.activity)
        }
    }
}
