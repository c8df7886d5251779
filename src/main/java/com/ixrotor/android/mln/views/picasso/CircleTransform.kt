/*
 * Picasso transformation: the middle square is drawn through a clamped bitmap shader as a filled
 * circle, so the corners stay transparent.
 */
package com.ixrotor.android.mln.views.picasso

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the bitmap to the largest centred circle.
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // A 400 by 300 source gives size 300 and offsets 50 and 0.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radius = size / 2f
        Canvas(output).drawCircle(radius, radius, radius, paint)
        // createBitmap can return the source itself when no crop is needed, so the square is
        // recycled only if it is distinct.
        if (square !== source) square.recycle()
        source.recycle()
        return output
    }

    override fun key(): String = "circle"
}
