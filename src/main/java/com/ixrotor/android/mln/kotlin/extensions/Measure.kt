/*
 * Wraps View.MeasureSpec packing so a spec { } block can read a spec, resize it or change its
 * mode, then return the new spec.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.view.View

object Measure {
    fun spec(spec: Int, body: Measure.(Int) -> Int) = body(spec)

    fun newSpec(size: Int, mode: Int) = View.MeasureSpec.makeMeasureSpec(size, mode)

    fun Int.getSize() = View.MeasureSpec.getSize(this)

    fun Int.getMode() = View.MeasureSpec.getMode(this)

    /**
     * Keeps the mode: an EXACTLY spec of 100 grown by 20 becomes EXACTLY 120.
     */
    fun Int.grow(size: Int) = newSpec(getSize() + size, getMode())

    fun Int.shrink(size: Int) = newSpec(getSize() - size, getMode())

    fun Int.withMode(mode: Int) = newSpec(getSize(), mode)
}
