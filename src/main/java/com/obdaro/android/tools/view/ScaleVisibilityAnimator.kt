/*
 * Animates a view's visibility changes by scaling it. Showing scales from 0.5 to 1 with an
 * overshoot, and any other visibility scales from 1 to 0.5 with an anticipation. The view's own
 * visibility is set when a show starts and when a hide ends, so the view stays on screen while it
 * shrinks.
 */
package com.obdaro.android.tools.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import kotlin.properties.Delegates

class ScaleVisibilityAnimator(val view: View) {
    private var animator: ValueAnimator? = null

    /**
     * The starting value is the view's visibility at construction, and later direct changes to
     * view.visibility are not tracked here.
     */
    var visibility: Int by Delegates.observable(view.visibility) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            doAnimation(newValue)
        }
    }

    internal fun doAnimation(newVisibility: Int) {
        // Cancelling a running animator fires its onAnimationEnd, so an interrupted hide still
        // applies its visibility before the new animation starts.
        animator?.cancel()
        val newAnimator = if (newVisibility == View.VISIBLE) {
            ValueAnimator.ofFloat(0.5f, 1f).apply {
                interpolator = OvershootInterpolator()
            }
        } else {
            ValueAnimator.ofFloat(1f, 0.5f).apply {
                interpolator = AnticipateInterpolator()
            }
        }
        animator = newAnimator
        newAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                if (newVisibility == View.VISIBLE) {
                    view.visibility = newVisibility
                }
            }
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                if (newVisibility != View.VISIBLE) {
                    view.visibility = newVisibility
                }
            }
        })
        newAnimator.addUpdateListener {
            val newValue = it.animatedValue as Float
            view.apply {
                scaleX = newValue
                scaleY = newValue
            }
        }
        // Lasts 250 ms. After a hide the view keeps scale 0.5, which is where the next show
        // begins.
        newAnimator.duration = 250
        newAnimator.start()
    }
}
