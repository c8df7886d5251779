/*
 * Draws a solid maskColor layer with a transparent circular hole, cached in a bitmap that is
 * rebuilt whenever the bounds change. draw only copies that bitmap, so nothing shows before bounds
 * are set or after clear frees it.
 */
package com.obdaro.android.mln.app.onboarding.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable

class CircleMaskDrawable(private val maskColor: Int) : Drawable() {
    private var bitmap: Bitmap? = null
    private val paint: Paint = Paint()
    private val eraser: Paint = Paint().apply {
        // CLEAR zeroes every covered pixel, alpha included, so the circle becomes a see-through
        // hole whatever the paint color.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        color = Color.TRANSPARENT
    }

    fun clear() {
        bitmap?.recycle()
        bitmap = null
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        bitmap?.recycle()
        // Bounds with zero width or height make createBitmap throw IllegalArgumentException.
        bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444).also {
            Canvas(it).apply {
                drawColor(maskColor)
                // The radius is half the height: for 300x200 bounds at the origin, the hole is
                // centred at (150,100) with radius 100 and spans x 50 to 250.
                drawCircle(bounds.centerX().toFloat(), bounds.centerY().toFloat(), bounds.height().toFloat() / 2, eraser)
            }
        }
    }

    override fun draw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, .0f, .0f, paint) }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
}
