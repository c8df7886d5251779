package com.ixrotor.android.mln.views.behavior

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.R
import kotlin.properties.Delegates

/**
 * Behavior that slides a banner at the bottom of a [CoordinatorLayout] out of the way while a view
 * tagged with [dodgeThisView] is visible during nested scrolling, and back in otherwise.
 *
 * To use this [View] must be
 *  1. Child of
 *  [CoordinatorLayout]
 *  2. Specify this class as its Behavior
 */
class BottomBannerBehavior(context: Context, attrSet: AttributeSet) :
        CoordinatorLayout.Behavior<View>(context, attrSet) {

    private val dodgeTag: String = getDodgeTag(context)
    private var childRef: View? by WeakRef<View>()
    private var scrollViewRef: View? by WeakRef<View>()
    private var hideAnimator: ObjectAnimator? = null
    private val rect = Rect()
    private var isDirty = false

    var isBannerVisible: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            childRef?.let { animateBannerVisibility(it, new) }
        }
    }

    fun checkForDodgeView(parent: View) {
        val dodgeView = parent.findViewWithTag<View>(dodgeTag)
        val shouldDodge = dodgeView?.getGlobalVisibleRect(rect) ?: false
        isBannerVisible = !shouldDodge
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        childRef = child
        scrollViewRef = directTargetChild
        return true
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        checkForDodgeView(target)
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int
    ) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)
        // if we're dirty and there is unconsumed vertical scroll, clear the dirty flag and
        // request a new layout
        if (dyUnconsumed == 0 || !isDirty) {
            return
        }
        isDirty = false
        child.requestLayout()
    }

    internal fun animateBannerVisibility(view: View, visible: Boolean) {

        if (!visible) {
            childRef?.requestLayout()
        } else {
            isDirty = true
        }
        val animationInProgress = hideAnimator?.isRunning ?: false
        if (animationInProgress) {
            hideAnimator?.reverse()
            return
        }
        val start: Float
        val end: Float
        val interpolator: Interpolator
        if (visible) {
            start = view.measuredHeight.toFloat()
            end = 0f
            interpolator = DecelerateInterpolator()
        } else {
            start = 0f
            end = view.measuredHeight.toFloat()
            interpolator = AccelerateInterpolator()
        }

        val delegateHideAnimator: ObjectAnimator = ObjectAnimator
                .ofFloat(view, "translationY", start, end)
                .apply {
                    duration = 250
                    this.interpolator = interpolator
                }
        hideAnimator?.cancel()
        hideAnimator = delegateHideAnimator
        delegateHideAnimator.start()

    }

    companion object {
        @JvmStatic
        fun getBehavior(view: View?): BottomBannerBehavior? {
            val params = view?.layoutParams as? CoordinatorLayout.LayoutParams?
            return params?.behavior as? BottomBannerBehavior
        }

        /**
         * Tags the view so that the banner hides while it is visible. Returns the previous value of the view's tag.
         *  @param view - view to dodge
         */
        @JvmStatic
        fun dodgeThisView(view: View): Any? {
            val oldTag = view.tag
            view.tag = getDodgeTag(view.context)
            return oldTag
        }

        private fun getDodgeTag(context: Context): String {
            return context.getString(R.string.bottom_banner_behavior_dodge_me)
        }
    }
}
