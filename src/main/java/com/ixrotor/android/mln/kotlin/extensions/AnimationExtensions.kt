package com.ixrotor.android.mln.kotlin.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

/**
 * [ObjectAnimator] listener syntax simplifiers
 */
fun ObjectAnimator.onStart(onStart: (Animator?) -> Unit) = apply {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationRepeat(animation: Animator?) = onStart(animation)

        override fun onAnimationStart(animation: Animator?) = onStart(animation)
    })
}

fun ObjectAnimator.onStop(onStop: (Animator?) -> Unit) = apply {
    addListener(object : AnimatorListenerAdapter() {
        private var stopped = false

        override fun onAnimationStart(animation: Animator?) {
            stopped = false
        }

        override fun onAnimationEnd(animation: Animator?) {
            if (!stopped) {
                stopped = true
                onStop(animation)
            }
        }

        override fun onAnimationCancel(animation: Animator?) {
            if (!stopped) {
                stopped = true
                onStop(animation)
            }
        }
    })
}
