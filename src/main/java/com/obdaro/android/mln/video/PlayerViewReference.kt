/*
 * Exposes playerView of a FullscreenVideoViewerActivity as a Kotlin mutable property reference
 * that reads and writes the field on its receiver. set fails on any value that is not a
 * VideoPlayerView.
 */
package com.obdaro.android.mln.video

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

internal class PlayerViewReference(activity: FullscreenVideoViewerActivity) : MutablePropertyReference0(activity) {
      override fun get () : Any? = (this.receiver as FullscreenVideoViewerActivity).playerView
      override fun set (value : Any?) { (this.receiver as FullscreenVideoViewerActivity).playerView = value as VideoPlayerView }
      override val name : String get() = "playerView"
      override fun getOwner () = Reflection.getOrCreateKotlinClass(FullscreenVideoViewerActivity::class.java)
      override fun getSignature () = "getPlayerView()Lcom/obdaro/android/mln/video/VideoPlayerView;"
  }
