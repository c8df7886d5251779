/*
 * Lays out an optional graphic above a title and a description, centering each child horizontally
 * and the whole stack vertically. The title and description come from the inflated layout, and the
 * graphic is the first other child that allViews yields. onMeasure adds up the child heights and
 * hides the graphic when a bounded height cannot fit it. It stores the total in contentHeight,
 * which onLayout then uses to center the stack. Children get MarginLayoutParams so their margins
 * can be read during measuring and layout.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.Measure
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.getBottom
import com.ixrotor.android.mln.kotlin.extensions.getHeight
import com.ixrotor.android.mln.kotlin.extensions.getMargins
import com.ixrotor.android.mln.kotlin.extensions.getTop
import com.ixrotor.android.mln.kotlin.extensions.getWidth
import com.ixrotor.android.mln.views.utils.MeasureUtils

class OnboardingView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null
) : ViewGroup(context, attributeSet) {
  /**
   * Set by the latest onMeasure call and read by onLayout. It stays 0 until the first measure
   * pass.
   */
  private var contentHeight = 0
  private val titleView: TextView
  private val descriptionView: TextView

  init {
    LayoutInflater.from(context)
        .inflate(R.layout.view_onboarding_layout, this, true)
    titleView = findRequiredView(R.id.title)
    descriptionView = findRequiredView(R.id.description)
    // setText can later replace the text set from these attributes.
    styledAttributes(attributeSet, context, R.styleable.OnboardingView) {
      // attribute indices within R.styleable.OnboardingView
      titleView.text = getString(1)
      descriptionView.text = getString(0)
    }
  }

  /**
   * Fails fast during construction if the layout lacks the id or holds a view of another type. The
   * message names the resource entry and the expected type.
   */
  private inline fun <reified T : View> View.findRequiredView(id: Int): T =
      findViewById<View>(id) as? T
          ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

  /**
   * Recomputed on every access. When several children are neither title nor description, only the
   * first is used. Yields null when there is none.
   */
  private val graphicView: View?
    get() = allViews()
        .filterNot { it == titleView || it == descriptionView }
        .firstOrNull()

  fun setText(@StringRes titleId: Int, @StringRes descriptionId: Int) {
    titleView.text = context.getString(titleId)
    descriptionView.text = context.getString(descriptionId)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val heightMode = MeasureSpec.getMode(heightMeasureSpec)
    val availableHeight = MeasureSpec.getSize(heightMeasureSpec)

    // Children are measured against the parent's full specs, not specs reduced by padding.
    measureChild(titleView, widthMeasureSpec, heightMeasureSpec)
    measureChild(descriptionView, widthMeasureSpec, heightMeasureSpec)

    var height: Int
    var width: Int

    // measure the header contents
    width = maxOf(titleView.measuredWidth, descriptionView.measuredWidth)
    height = titleView.measuredHeight +
        titleView.getMargins().getHeight() +
        descriptionView.measuredHeight +
        descriptionView.getMargins().getHeight()

    val graphic = graphicView
    graphic?.also { graphicView ->
      // measure the graphic if fits
      measureChild(graphicView, widthMeasureSpec, heightMeasureSpec)
      val graphicHeight = graphicView.measuredHeight + graphicView.getMargins().getHeight()
      // Example: with AT_MOST 600, a text block of 200 and a graphic of 450, the total of 650
      // exceeds 600. The graphic becomes GONE and height stays 200. In UNSPECIFIED mode the
      // graphic is always kept.
      if (heightMode != MeasureSpec.UNSPECIFIED && height + graphicHeight > availableHeight) {
        graphicView.visibility = View.GONE
      } else {
        height += graphicHeight
        width = maxOf(width, graphicView.measuredWidth)
        graphicView.visibility = View.VISIBLE
      }
    }

    // Without a visible graphic, the title's top margin is left out of the height so the text
    // block starts flush. onLayout mirrors this by shifting top up by the same margin.
    if (graphic == null || graphic.visibility != View.VISIBLE) {
      height -= titleView.getMargins().getTop()
    }

    setMeasuredDimension(
        MeasureUtils.clampToSpec(width, widthMeasureSpec),
        MeasureUtils.clampToSpec(height, heightMeasureSpec)
    )

    // Stores the height before clamping, so centering uses the real content size.
    contentHeight = height
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // center content vertically
    var top = (measuredHeight - paddingTop - paddingBottom - contentHeight) / 2
    val graphic = graphicView?.takeIf { it.visibility == View.VISIBLE }
    if (graphic != null) {
      top = layout(graphic, top)
    } else {
      // Cancels the top margin that layout() adds for the title, matching the reduced height from
      // onMeasure.
      top -= titleView.getMargins().getTop()
    }
    top = layout(titleView, top)
    layout(descriptionView, top)
  }

  /**
   * Places one child below top, offset by its top margin, and returns the y where the next child
   * starts, after its bottom margin. Example: measuredWidth 400 and a 200-wide child with no
   * margins gives left 100.
   */
  private fun layout(view: View, top: Int): Int {
    var position = top + view.getMargins().getTop()
    val left = (measuredWidth - view.measuredWidth - view.getMargins().getWidth()) / 2
    view.layout(
        left,
        position,
        left + view.measuredWidth,
        position + view.measuredHeight
    )
    position += view.measuredHeight + view.getMargins().getBottom()
    return position
  }

  /**
   * Each override produces MarginLayoutParams, so getMargins can read margins on every child.
   */
  override fun generateDefaultLayoutParams() = MarginLayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
  )

  override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

  override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)
}
