/*
 * Hosts a single TextView created in init and lays its children out in a row from the left
 * padding, each one centered vertically. With drawSeparator set, a light grey strip of
 * separatorHeight pixels is added to the height, the children sit below it, and the strip is drawn
 * over the top of the canvas clip. Clearing isShowing collapses the height to zero and skips
 * layout and drawing. Either flag requests a new layout only when its value actually changes.
 */
package com.ixrotor.android.mln.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.height
import com.ixrotor.android.mln.kotlin.extensions.left
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.right
import com.ixrotor.android.mln.kotlin.extensions.width
import com.ixrotor.android.mln.views.utils.MeasureUtils

import kotlin.math.max
import kotlin.properties.Delegates

class StreamFooterViewGroup constructor(
    context: Context,
    attributeSet: AttributeSet? = null)
  : ViewGroup(context, attributeSet) {

    /**
     * Added as a child in init. Text reads and writes go straight to it, and onMeasure narrows it
     * when the row comes out too wide.
     */
    private val labelView: TextView

    private val rect = Rect()
    private val paint = Paint().apply {
        color = Color.parseColor("#EBEBEB")
    }
    /**
     * Whole pixels from the display density, truncated toward zero: density 2.75 gives 2, and any
     * density below 1 gives 0, so the strip then has no height.
     */
    private val separatorHeight: Int

  var drawSeparator: Boolean by Delegates.observable(true) { _, old, new ->
    if (old != new) {
      requestLayout()
    }
  }

  var text: CharSequence?
    get() = labelView.text
    set(value) {
      labelView.text = value
    }

  var isShowing: Boolean by Delegates.observable(true) { _, old, new ->
    if (old != new) {
      requestLayout()
    }
  }

  init {
    labelView = TextView(context, attributeSet).apply {
      layoutParams = ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
      setPadding(0, 0, 0, 0)
      addView(this)
    }

    separatorHeight = resources.displayMetrics.density.toInt()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    var measuredWidth = 0
    var usedHeight = 0
    // The width sums each child's measured width plus its horizontal margins, while the height
    // takes the tallest child plus its vertical margins.
    allViews().forEach { view ->
      measureChild(view, widthMeasureSpec, heightMeasureSpec)
      measuredWidth += (view.measuredWidth + view.margins.width)
      usedHeight = max(usedHeight, view.measuredHeight + view.margins.height)
    }
    measuredWidth += (paddingLeft + paddingRight)
    usedHeight += (paddingTop + paddingBottom)
    if (drawSeparator) {
      usedHeight += separatorHeight
    }

    val requestedWidth = measuredWidth
    measuredWidth = MeasureUtils.clampToSpec(measuredWidth, widthMeasureSpec)
    if (requestedWidth != measuredWidth) {
      // Only the label absorbs the difference. If the children want 500 in total, the label takes
      // 420 of it, and clampToSpec gives 400, the label is remeasured at exactly 400 - (500 - 420)
      // = 320 with its current height.
      val newLabelWidth = measuredWidth - (requestedWidth - labelView.measuredWidth)
      labelView.measure(
        MeasureSpec.makeMeasureSpec(newLabelWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(labelView.measuredHeight, MeasureSpec.EXACTLY))
    }

    // Measuring still runs while hidden, so the width is reported and the children have measured
    // sizes; only the height drops to zero.
    if (!isShowing) {
      usedHeight = 0
    }

    setMeasuredDimension(
      measuredWidth,
      MeasureUtils.clampToSpec(usedHeight, heightMeasureSpec))
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    if (!isShowing) {
      return
    }

    var currentX: Int = paddingLeft
    var availableHeight: Int = measuredHeight - paddingTop - paddingBottom
    var currentY: Int = paddingTop
    if (drawSeparator && isShowing) {
      // Push every thing down enough to accommodate the separator.
      availableHeight -= separatorHeight
      currentY += separatorHeight
    }

    allViews().forEach { view ->
      val childHeight = view.measuredHeight
      // Centers the child in the remaining height: with 40 available, no margins and a 20-pixel
      // child, top is currentY plus 10.
      val top = currentY + (availableHeight - view.margins.height - childHeight) / 2
      currentX += view.margins.left

      view.layout(
        currentX,
        top,
        currentX + view.measuredWidth,
        top + childHeight)

      currentX += view.measuredWidth + view.margins.right
    }
  }

  override fun dispatchDraw(canvas: Canvas) {
    if (!isShowing) {
      return
    }
    super.dispatchDraw(canvas)

    if (drawSeparator) {
      // The strip spans the width of the clip bounds at their top. It is painted after
      // super.dispatchDraw so it lies over the children.
      canvas.getClipBounds(rect)
      rect.bottom = rect.top + separatorHeight
      canvas.drawRect(rect, paint)
    }
  }

  override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
    return MarginLayoutParams(context, attrs)
  }

  override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
    return MarginLayoutParams(p)
  }

  override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
    return MarginLayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT)
  }

}
