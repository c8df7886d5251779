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
        // A cancel is followed by an end, so the end alone reports the stop
        override fun onAnimationEnd(animation: Animator?) = onStop(animation)
    })
}
