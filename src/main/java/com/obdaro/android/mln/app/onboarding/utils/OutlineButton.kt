/*
 * A button with an outline background whose text and outline share one colour, set at runtime
 * through setColor.
 */
package com.obdaro.android.mln.app.onboarding.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import com.obdaro.android.mln.R

/**
 * JvmOverloads adds the (Context) and (Context, AttributeSet) constructors that Java callers and
 * XML inflation need.
 */
class OutlineButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : AppCompatButton(context, attributeSet) {
    init {
        background = ContextCompat.getDrawable(context, R.drawable.outline_button_background)
    }

    /**
     * Sets the text color and tints the outline background
     * with [color]
     */
    fun setColor(@ColorInt color: Int) {
        setTextColor(color)
        background.let{
            // A ripple background gets both its ripple colour and its outline layer tinted, and
            // any other background is tinted as a whole. SRC_IN keeps each drawable's shape and
            // alpha but replaces its colour.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && it is RippleDrawable) {
                it.setColor(ColorStateList.valueOf(color))
                it.findDrawableByLayerId(R.id.outline).colorFilter =
                        PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            } else {
                it.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }
}
