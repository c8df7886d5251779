/*
 * Supplies solid-color placeholder drawables, choosing one of a fixed list of color resources at
 * random on each call.
 */
package com.ixrotor.android.mln.views.drawable

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat

import com.ixrotor.android.mln.views.R

import java.util.Random

object PlaceholderDrawable {
    @DrawableRes
    private val stubs = listOf(R.color.placeholder_green,R.color.placeholder_brown, R.color.placeholder_blue)

    private val random = Random()

    fun getStub(context: Context) : Drawable {
        // nextInt(3) returns 0, 1 or 2, so the index always falls inside the list.
        val color = ContextCompat.getColor(context, stubs[random.nextInt(stubs.size)])
        return ColorDrawable(color)
    }
}
