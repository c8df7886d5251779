/*
 * Scrolling-view behavior that also depends on any view with a BottomBannerBehavior. It measures
 * its child with the parent's height spec shrunk by the measured height of the first such view
 * whose banner is visible and whose visibility is VISIBLE.
 */
package com.ixrotor.android.mln.views.behavior

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

import com.ixrotor.android.mln.kotlin.extensions.Measure

class BannerAwareScrollBehavior : AppBarLayout.ScrollingViewBehavior {

  constructor() : super()
  constructor(context: Context, atts: AttributeSet) : super(context, atts)

  /** Also depends on any view that carries a bottom banner behavior. **/
  override fun layoutDependsOn(parent: CoordinatorLayout?, child: View?, dependency: View?): Boolean {
    return super.layoutDependsOn(parent, child, dependency)
        || BottomBannerBehavior.getBehavior(dependency) != null
  }

  override fun onMeasureChild(parent: CoordinatorLayout,
                              child: View,
                              parentWidthMeasureSpec: Int,
                              widthUsed: Int,
                              parentHeightMeasureSpec: Int,
                              heightUsed: Int)
      : Boolean {

    // Banners that are hidden or not VISIBLE are skipped, and if several qualify, only the first
    // dependency counts.
    val banner = parent.getDependencies(child)
        .filter { it ->
          val behavior = BottomBannerBehavior.getBehavior(it)
          behavior != null && behavior.isBannerVisible && it.visibility == View.VISIBLE
        }
        .firstOrNull()

    // With no qualifying banner the shrink amount is 0.
    val modifiedHeightSpec = with(Measure) { parentHeightMeasureSpec.shrink(banner?.measuredHeight ?: 0) }

    return super.onMeasureChild(
      parent,
      child,
      parentWidthMeasureSpec,
      widthUsed,
      modifiedHeightSpec,
      heightUsed)
  }
}
