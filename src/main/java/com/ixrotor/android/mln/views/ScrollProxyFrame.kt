/*
 * Wraps one child, blocks focus from reaching descendants, and keeps that child's top inside the
 * frame as the frame moves. Measuring first lets the child take its natural height, which becomes
 * the frame's size. The child is then measured again with its height capped at the parent's
 * measured height. After every layout and every offsetTopAndBottom, syncOffset shifts the child by
 * -top, clamped between 0 and height minus the child's height.
 */
package com.ixrotor.android.mln.views

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Layout that prevents direct descendants from
 * breaking vertical scroll direction due to hit testing
 * assigning focus to overflow children.
 */
class ScrollProxyFrame @JvmOverloads constructor(context: Context, attrSet: AttributeSet? = null,
                                                 defStyle: Int = 0) : FrameLayout(context, attrSet, defStyle) {

  /**
   * Scratch objects reused by getGlobalVisibleRect, so syncOffset allocates nothing per call.
   */
  private val postRect = Rect()

  private val rectOffset = Point()

  init {
    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
  }

  // Make sure Y position of children behave as expected.
  private fun syncOffset() {
    val targetView = getChildAt(0) ?: return

    // When the frame has no visible area on screen, the child stays where it is.
    if (!getGlobalVisibleRect(postRect, rectOffset)) return

    // never offset view to negative Y's
    val targetTop = Math.min(Math.max(0, -top), height - targetView.height)
    // E.g. top -150, height 1000 and a child of 400 give a targetTop of 150; offset is the move
    // from the child's current top.
    val offset = targetTop - targetView.top

    targetView.offsetTopAndBottom(offset)
    targetView.scrollTo(0, targetView.top)
  }

  override fun offsetTopAndBottom(offset: Int) {
    super.offsetTopAndBottom(offset)
    syncOffset()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Assume the single child fills this view.
    val targetView = getChildAt(0)

    if (targetView != null) {
      // UNSPECIFIED used as a spec means size 0 in unspecified mode, so the child reports its
      // natural height.
      targetView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED)

      setMeasuredDimension(targetView.measuredWidth, targetView.measuredHeight)

      // Take the size of the parent viewgroup if it's able to be found.
      // Otherwise, use the measure spec forwarded upon us.

      val myParent = parent as? ViewGroup

      // The parent's measured height as an exact spec, or the incoming spec when the parent is not
      // a ViewGroup.
      val measuredHeight = if (myParent != null)
        MeasureSpec.makeMeasureSpec(myParent.measuredHeight, MeasureSpec.EXACTLY) else heightMeasureSpec

      // Don't let the height spec exceed the target view's measured height.
      targetView.measure(widthMeasureSpec,
          if (MeasureSpec.getSize(measuredHeight) > targetView.measuredHeight)
            MeasureSpec.makeMeasureSpec(targetView.measuredHeight, MeasureSpec.EXACTLY)
          else measuredHeight)
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // Realigns the child after every layout pass.
    syncOffset()
  }
}
