/*
 * Property delegate that shows the player's share button or hides it, updating the view only when
 * an assigned Boolean differs from the old value.
 */
package com.obdaro.android.mln.video

import android.view.View
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ShareButtonVisibility(private val initial: Boolean,
                                                        initialValue: Boolean,
                                                        private val view : VideoPlayerView)
  : ObservableProperty <Boolean>(initialValue) {

  override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
    if (oldValue != newValue) {
      // GONE, unlike INVISIBLE, also frees the button's layout space.
      view.shareButton.visibility = if (newValue) View.VISIBLE else View.GONE
    }
  }
}
