/*
 * Stacks visible TextView children top to bottom and shares one total line budget, maxLines, among
 * them. onMeasure first sets aside every child's minLines, then hands out the rest in child order,
 * capping each child at the maxLines it had when first seen. A child that gets no lines is left
 * out of visibleSet. onLayout and drawChild act only on children in visibleSet, so they rely on
 * the last onMeasure pass. Every non-GONE child is cast to TextView, so any other child type makes
 * measuring throw.
 */
package com.ixrotor.android.mln.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.bottom
import com.ixrotor.android.mln.kotlin.extensions.height
import com.ixrotor.android.mln.kotlin.extensions.left
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.top
import com.ixrotor.android.mln.kotlin.extensions.width
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.views.utils.MeasureUtils
import kotlin.properties.Delegates

class MaxLineTextViewGroup @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null)
  : ViewGroup(context, attributeSet) {

  /**
   * Maps a child's hashCode to the maxLines it had when first measured; onMeasure overwrites
   * child.maxLines, so this value stays the lasting cap.
   */
  private val maxLineLookup: SparseIntArray = SparseIntArray()
  /**
   * Hash codes of children that got at least one line in the last measure pass.
   */
  private val visibleSet: MutableSet<Int> = mutableSetOf()

  /**
   * Only a real change triggers requestLayout.
   */
  var maxLines: Int by Delegates.observable(Int.MAX_VALUE) { property, oldValue, newValue ->
    if (oldValue != newValue) {
      requestLayout()
    }
  }

  init {
    // Reads android:maxLines; when it is absent the value is Int.MAX_VALUE, so there is no limit.
    maxLines = styledAttributes(attributeSet, context, intArrayOf(android.R.attr.maxLines)) {
      getInt(0, Int.MAX_VALUE)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    var measuredWidth = paddingLeft + paddingRight
    var measuredHeight = paddingTop + paddingBottom

    visibleSet.clear()

    val viewList: List<TextView> = allViews()
        .filter { it.visibility != View.GONE }
        .map { it as TextView }
        .toList()

    // Lines left after every child gets its minLines, e.g. maxLines 5 and three children with
    // minLines 1 leave 2; this can be negative.
    var availableLines = maxLines - viewList.sumBy { it.minLines }

    viewList.forEach {
      val index = it.hashCode()
      var savedMax = maxLineLookup.get(index, -1)
      if (savedMax < 0) {
        maxLineLookup.put(index, it.maxLines)
        savedMax = it.maxLines
      }

      // E.g. minLines 1, a pool of 2 and savedMax 10 give 3 lines; a negative pool can push this
      // to zero or below.
      val lineCount = Math.min(it.minLines + availableLines, savedMax)


      // Dont show item if it gets no lines
      if (lineCount <= 0) {
        availableLines += it.minLines
        return@forEach
      }

      // The cap is set before measuring so the measured height reflects it.
      it.maxLines = lineCount

      // Height used is 0, so every child is measured against the full parent height spec.
      measureChildWithMargins(it, widthMeasureSpec, 0, 0, 0)
      measuredWidth = Math.max(measuredWidth, it.measuredWidth)
      // The pool is then charged only for lines used beyond minLines, e.g. 3 allotted, 2 used and
      // minLines 1 take 1, leaving more for later children.
      measuredHeight += it.measuredHeight + it.margins.height

      // Reconcile lines if TextView did not use all allocated lines.
      availableLines -= (Math.min(it.lineCount, lineCount) - it.minLines)

      visibleSet.add(index)
    }

    setMeasuredDimension(MeasureUtils.clampToSpec(measuredWidth, widthMeasureSpec),
        MeasureUtils.clampToSpec(measuredHeight, heightMeasureSpec))
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    var y = paddingTop

    // Children skipped here keep their old position; drawChild keeps them from drawing.
    allViews().filter { it.visibility != View.GONE && visibleSet.contains(it.hashCode()) }
        .forEach {
          val x = paddingLeft + it.margins.left
          y += it.margins.top

          it.layout(x, y, x + it.measuredWidth, y + it.measuredHeight)
          y += it.margins.bottom + it.measuredHeight
        }
  }

  override fun drawChild(canvas: Canvas?, child: View?, drawingTime: Long): Boolean {
    // Children outside visibleSet are not drawn, and false is returned for them.
    if (child != null && visibleSet.contains(child.hashCode())) {
      return super.drawChild(canvas, child, drawingTime)
    }

    return false
  }

  override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
    return MarginLayoutParams(context, attrs)
  }

  override fun generateLayoutParams(p: LayoutParams): LayoutParams {
    return MarginLayoutParams(p)
  }

  override fun generateDefaultLayoutParams(): LayoutParams {
    // Margin params are needed because measuring and layout read child margins.
    return MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT)
  }
}
