/*
 * Keeps the last bitmap loaded for one URI so a caller can poll getImage on each draw and be told
 * when a new image arrives. getImage starts a resized, center-cropped load only when the URI
 * changes, returning the cached bitmap meanwhile; Picasso's callbacks fill or clear that cache and
 * report to the weakly held listener.
 */
package com.ixrotor.android.mln.views.picasso

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import timber.log.Timber

class PicassoCachingTarget(listener: Listener, val width : Int, val height: Int) : Target {
    // Held weakly so the target does not keep its listener alive
    private val listener by WeakRef(listener)

    interface Listener {
        fun onImageUpdate(uri: String?, bitmap: Bitmap?)
    }

    var bitmap : Bitmap? = null
    var uri : String? = null

    fun cancel() {
        Timber.e("canceling image request")
        Picasso.with().cancelRequest(this)
        uri = null
        bitmap = null
    }

    fun getImage(uri: String?) : Bitmap? {
        // Repeated calls with the same URI, including null twice, start no new request; a changed
        // URI drops the old bitmap before loading, so the return holds null until the new image
        // arrives.
        if (this.uri != uri) {
            this.uri = uri
            bitmap = null

            Timber.e("Attempting to get image for uri $uri")

            if (uri != null) {
                Picasso.with().load(uri)
                        .resize(this.width, this.height)
                        .centerCrop()
                        .noPlaceholder()
                        .into(this)
            }
        }

        return this.bitmap
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }

    override fun onBitmapFailed(error: Exception, errorDrawable: Drawable?) {
        Timber.e(error, "failed to load bitmap into caching target")
        val hadBitmap = bitmap != null
        bitmap = null
        if (hadBitmap) {
            listener?.onImageUpdate(uri, bitmap)
        }
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        this.bitmap = bitmap
        this.listener?.onImageUpdate(uri, bitmap)
    }
}
