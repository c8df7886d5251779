/*
 * Picasso transformation that shrinks a bitmap by scale, blurs it with RenderScript's intrinsic
 * blur and returns it in the source's pixel config. One RenderScript context is created per
 * instance and reused for every transform.
 */
package com.obdaro.android.tools.picasso

import android.content.Context
import android.graphics.Bitmap
import android.support.v8.renderscript.Allocation
import android.support.v8.renderscript.Element
import android.support.v8.renderscript.RenderScript
import android.support.v8.renderscript.ScriptIntrinsicBlur
import com.squareup.picasso.Transformation

class BlurTransformation(context: Context, private val radius: Float, private val scale: Float) : Transformation {
    private val script = RenderScript.create(context)
    override fun transform(source: Bitmap): Bitmap {
        // With scale 0.5, a 200×100 source becomes 100×50, and the result keeps that reduced size.
        val width = Math.round(source.width * scale)
        val height = Math.round(source.height * scale)
        val sourceConfig = source.config
        val scaledBitmap = Bitmap.createScaledBitmap(source, width, height, false)
        // The blur runs on U8_4 elements, so the input must be ARGB_8888.
        val input = scaledBitmap.configBitmap(Bitmap.Config.ARGB_8888)
        val output = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
        val inAllocation = Allocation.createFromBitmap(script, input)
        val outAllocation = Allocation.createFromBitmap(script, output)
        val blur = ScriptIntrinsicBlur.create(script, Element.U8_4(script))
        blur.setRadius(radius)
        blur.setInput(inAllocation)
        blur.forEach(outAllocation)
        outAllocation.copyTo(output)
        inAllocation.destroy()
        outAllocation.destroy()
        blur.destroy()
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle()
        input.recycle()
        return output.configBitmap(sourceConfig)
    }

    /**
     * Radius and scale are part of the key, so differently configured blurs never share cached
     * results.
     */
    override fun key() = "${javaClass.simpleName}-$radius-$scale"

    /**
     * In the copy branch the receiver is recycled, so callers must use only the returned bitmap.
     */
    private fun Bitmap.configBitmap(config: Bitmap.Config): Bitmap = if (this.config != config) {
        copy(config, true).also { recycle() }
    } else {
        this
    }
}
