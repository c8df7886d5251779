/*
 * Positions a child directly below the view whose id was given in the layout_anchor_below
 * attribute, centered horizontally on it. onDependentViewChanged computes the target position,
 * moves the child there with offsets and stores it. onLayoutChild then lays the child at that
 * stored target, which stays at 0,0 until the anchor has changed once.
 */
package com.ixrotor.android.mln.views.behavior

import android.content.Context
import android.support.annotation.IdRes
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.top
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.views.R

import kotlin.jvm.JvmOverloads

class AnchorBelowBehavior @JvmOverloads public constructor(
    context: Context? = null,
    attributeSet: AttributeSet? = null
)
  : CoordinatorLayout.Behavior<View>(context, attributeSet) {

  /**
   * Stays R.id.none when no attributes are given, and layoutDependsOn then matches only a view
   * carrying that id.
   */
  @IdRes private var anchorId: Int = R.id.none

  private var targetLeft: Int = 0
  private var targetTop: Int = 0

  init {
    if (context != null && attributeSet != null) {
      styledAttributes(attributeSet, context, R.styleable.AnchorBelowBehavior) {
        anchorId = getResourceId(R.styleable.AnchorBelowBehavior_layout_anchor_below, anchorId)
      }
    }
  }

  override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
    return dependency.id == anchorId
  }

  override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
    targetTop = dependency.bottom + child.margins.top
    // An anchor at left 100 with width 300 and a 100-wide child gives 100 + (300 - 100) / 2 = 200.
    targetLeft = dependency.left + (dependency.measuredWidth - child.measuredWidth) / 2
    val top = (targetTop - child.top)
    val left = (targetLeft - child.left)
    child.offsetTopAndBottom(top)
    child.offsetLeftAndRight(left)
    // True only if the child actually moved.
    return top != 0 || left != 0
  }

  override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
    child.layout(
      targetLeft,
      targetTop,
      targetLeft + child.measuredWidth,
      targetTop + child.measuredHeight)
    return true
  }

  companion object {
    @JvmStatic
    fun getBehavior(view: View?): AnchorBelowBehavior? {
      return (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AnchorBelowBehavior?
    }
  }

}
