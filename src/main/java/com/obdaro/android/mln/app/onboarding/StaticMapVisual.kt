package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.obdaro.android.mln.R
import com.squareup.picasso.Picasso

/**
 * Acts as a map visual that shows one bundled map image, loaded through Picasso when constructed.
 * setLocation ignores its coordinates, so the picture never changes.
 */
class StaticMapVisual(context: Context) : OnboardingLocationFragment.MapVisual {
  private val imageView = ImageView(context)

  init {
    Picasso.with().load(R.drawable.map_graphic).into(imageView)
  }

  override val view: View get() = imageView
  override fun setLocation(latitude: Double, longitude: Double) {}
}
