/*
 * Property delegate that toggles the video player's seek group between VISIBLE and INVISIBLE,
 * touching the view only when an assignment changes the Boolean.
 */
package com.obdaro.android.mln.video

import android.view.View
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SeekGroupVisibility(private val initial: Boolean,
                                                         initialValue: Boolean,
                                                         private val view: VideoPlayerView) : ObservableProperty<Boolean>(initialValue) {

  override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
    if (oldValue != newValue) {
      // INVISIBLE hides the group but keeps its layout space, so neighbouring views do not shift.
      if (newValue)
        view.seekGroup.visibility = View.VISIBLE
      else
        view.seekGroup.visibility = View.INVISIBLE
    }
  }
}
