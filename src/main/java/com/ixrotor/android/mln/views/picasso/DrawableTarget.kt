/*
 * Adapts a Picasso load target to a single callback that receives whichever drawable the current
 * load stage produces: the placeholder, the error drawable, or the loaded bitmap.
 */
package com.ixrotor.android.mln.views.picasso

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import timber.log.Timber

class DrawableTarget(val resources: Resources, val onDrawable : (Drawable?) -> Unit) : Target {
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        onDrawable(placeHolderDrawable)
    }

    override fun onBitmapFailed(error : Exception, errorDrawable: Drawable?) {
        Timber.e(error, "Failed to load bitmap for streaming audio view")
        onDrawable(errorDrawable)
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // Wrapping with the given resources lets the drawable take their display density.
        onDrawable(BitmapDrawable(resources, bitmap))
    }
}
