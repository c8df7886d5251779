/*
 * Redraws a bitmap through a Paint so its alpha or color filter is applied during a Picasso load.
 * Factories build a Paint with one setting, the alpha and filter properties edit that same Paint,
 * and key() is computed from it, so later edits change the cache key.
 */
package com.ixrotor.android.mln.views.picasso

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.annotation.ColorInt

import com.squareup.picasso.Transformation

class PaintTransformation(val paint: Paint) : Transformation {

    companion object {
        @JvmStatic
        fun withAlpha(alpha: Float): PaintTransformation = withAlpha((255 * alpha).toInt())

        @JvmStatic
        fun withAlpha(alpha: Int): PaintTransformation = Paint().let { paint ->
            paint.alpha = Math.max(0, Math.min(alpha, 255))
            PaintTransformation(paint)
        }

        @JvmStatic
        fun withFilter(@ColorInt color: Int, mode: PorterDuff.Mode): PaintTransformation = withFilter(PorterDuffColorFilter(color, mode))

        @JvmStatic
        fun withFilter(filter: ColorFilter) : PaintTransformation = Paint().let { paint ->
            paint.colorFilter = filter
            PaintTransformation(paint)
        }
    }

    var alpha : Int
        get() = paint.alpha
        set(alpha) {
            paint.alpha = alpha
        }

    var filter : ColorFilter
        get() = paint.colorFilter
        set(filter) {
            paint.colorFilter = filter
        }

    override fun key(): String = StringBuilder().apply {
        append(PaintTransformation::class.java.simpleName)
        append('-')
        append(paint.colorFilter?.hashCode())
        append('-')
        append(paint.alpha)
    }.toString()

    override fun transform(source: Bitmap?): Bitmap = when (source) {
        null -> throw IllegalStateException("Unable to transform null source bitmap")
        else -> Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888).also { output ->
            Canvas(output).drawBitmap(source, 0.0F, 0.0F, paint)
            // The source is recycled after copying, so callers must not use it once transform
            // returns.
            source.recycle()
        }
    }
}
