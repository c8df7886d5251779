/*
 * Lays out a horizontal row of daily forecast cells; each cell is a title text, an icon and a
 * temperature text, added directly as children of this group. Setting data rebinds the cells.
 * Measuring decides how many cells fit, based on the widest cell and a minimum gap. Layout spreads
 * the visible cells evenly. When the number of attached cells differs from what fits, layout posts
 * a resync, so cell counts follow the width measured on the previous pass. Detached cells wait in
 * a scrap list for reuse.
 */
package com.obdaro.android.mln.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData.Forecast
import com.obdaro.android.mln.kotlin.immutableCopy
import com.ixrotor.android.mln.views.utils.MeasureUtils
import com.squareup.picasso.Picasso

import kotlin.properties.Delegates.observable

class WeatherForecastView @JvmOverloads constructor(
    context: Context,
    attrSet: AttributeSet? = null,
    defStyle: Int = 0
) : ViewGroup(context, attrSet, defStyle) {

    /**
     * Starts at 0, so data set before the first measure attaches no cells; the resync posted from
     * onLayout attaches them once this has been computed.
     */
    private var maxAttachedViews: Int = 0


    private val minCellPadding = context.resources
        .getDimension(R.dimen.weather_forecast_inner_padding).toInt()

    private val childFrame = Rect()
    private val layoutFrame = Rect()

    private var viewMaxWidth:Int = 0
    private var internalPadding:Int = 0
    private var forecastData: List<Forecast> = emptyList()
    fun setForecastData(data: List<Forecast>) {
        forecastData = data.immutableCopy()
        syncAttachedViews()
    }

    private val attachedViews = ArrayList<DayView>()
    private val scrapViews = ArrayList<DayView>()

    private fun syncAttachedViews() {
        // The cell count is capped by both the space and the data; for example, 4 slots and 7 days
        // give 4 cells.
        val displayableViewCount = minOf(maxAttachedViews, forecastData.size)
        while (attachedViews.size > displayableViewCount) {
            // Cells are taken from the front, but every attached cell is rebound below, so which
            // cell leaves does not affect what is shown.
            val view = attachedViews.removeAt(0)
            view.detachFrom(this)
            scrapViews.add(view)
        }
        while (attachedViews.size < displayableViewCount && scrapViews.isNotEmpty()) {
            val view = scrapViews.removeAt(0)
            view.attachTo(this)
            attachedViews.add(view)
        }
        // The inflater is only created if new cells actually have to be built.
        val inflater by lazy { LayoutInflater.from(context) }
        while (attachedViews.size < displayableViewCount) {
            val dayView = DayView(inflater, this)
            dayView.attachTo(this)
            attachedViews.add(dayView)
        }
        // Once every slot is filled, spare cells are dropped rather than kept, since none can be
        // attached until a later measure raises the slot count.
        if(attachedViews.size == maxAttachedViews && scrapViews.isNotEmpty()) {
            scrapViews.clear()
        }

        // The attached count never exceeds forecastData.size, so each index is in range.
        attachedViews.forEachIndexed { idx, view ->
            view.bind(forecastData[idx])
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var requestedWidth = 0
        var requestedHeight = 0
        var attachedViewMaxWidth = 0
        var attachedViewMaxHeight = 0
        for(container in attachedViews) {
            // Each child view is measured with the parent's own specs; the cell size is then
            // derived from its three views.
            container.allViews.forEach { view ->
                measureChild(view, widthMeasureSpec, heightMeasureSpec)
            }
            container.computeBounds()
            requestedWidth += container.measuredWidth
            attachedViewMaxWidth = maxOf(attachedViewMaxWidth, container.measuredWidth)
            attachedViewMaxHeight = maxOf(attachedViewMaxHeight, container.measuredHeight)
        }
        requestedWidth += paddingLeft + paddingRight
        // Width is the sum of all cells and height is the tallest cell, each plus padding.
        requestedHeight += paddingTop + paddingBottom + attachedViewMaxHeight

        val width = MeasureUtils.clampToSpec(requestedWidth, widthMeasureSpec)
        val height = MeasureUtils.clampToSpec(requestedHeight, heightMeasureSpec)
        val actualContentWidth = width - paddingLeft - paddingRight
        viewMaxWidth = attachedViewMaxWidth

        // Fit as many cells as possible while leaving at least minCellPadding between neighbours
        maxAttachedViews = when(viewMaxWidth) {
            // With no measured cells, one slot is allowed so a cell can be attached and measured
            // on the next pass.
            0 -> 1
            else -> with(actualContentWidth / viewMaxWidth) {
                // Drops one cell if the leftover width cannot give minCellPadding between
                // neighbours. Example: content 300, cell 80, padding 20 gives 3 cells with 60 left
                // over, and 60 ≥ 40 keeps 3. Content 260 leaves 20, which is below 40, so 2 cells
                // remain.
                if (actualContentWidth % viewMaxWidth < (this - 1) * minCellPadding) minus(1) else this
            }
        }
        // The leftover width is later shared out between cells; the 300/80 example gives 60.
        internalPadding = actualContentWidth - maxAttachedViews * viewMaxWidth

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val visibleViews = minOf(attachedViews.size, maxAttachedViews)
        val cellPadding = when {
            // The leftover width is split into the gaps between cells: 60 over 2 gaps is 30 each.
            // A lone cell gets all of it, but it is never applied.
            visibleViews > 1 -> internalPadding / (visibleViews - 1)
            else -> internalPadding
        }
        // Every cell gets the same frame width, the widest cell, and the full content height.
        childFrame.set(paddingLeft, paddingTop, paddingLeft + viewMaxWidth, measuredHeight - paddingBottom)

        attachedViews.forEachIndexed { idx, view ->
            if(idx < visibleViews) {
                view.isVisible = true
                // layoutFrame is a reused scratch rect that receives each child's placement.
                view.layout(childFrame, layoutFrame)
                childFrame.offset(viewMaxWidth + cellPadding, 0)
            } else {
                view.isVisible = false
            }
        }

        val displayable = minOf(maxAttachedViews, forecastData.size)
        if (attachedViews.size != displayable) {
            // Attaching or removing children during layout is deferred to after this pass; the
            // resulting addView/removeView requests another layout.
            post {
                syncAttachedViews()
            }
        }
    }

    /**
     * Not a View itself; it groups three children of the parent and moves them together.
     */
    private class DayView(inflater: LayoutInflater, container: ViewGroup) {
        val title: TextView = inflater
            .inflate(R.layout.weather_widget_title_text, container, false) as TextView
        val icon: ImageView = inflater
            .inflate(R.layout.weather_widget_conditions_icon, container, false) as ImageView
        val temp: TextView = inflater
            .inflate(R.layout.weather_widget_temperature_text, container, false) as TextView

        val allViews = listOf(title, icon, temp)

        var measuredWidth:Int = 0
            get() = field
            private set

        var measuredHeight:Int = 0
            get() = field
            private set

        /**
         * Visibility is only pushed to the views when the value actually changes; hidden cells
         * become GONE.
         */
        var isVisible:Boolean by observable(true) { _, old, update ->
            if(old != update) {
                val action = when (update) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
                allViews.forEach { view -> view.visibility = action }
            }
        }

        fun attachTo(parent: ViewGroup) {
            allViews.forEach { view ->
                parent.addView(view)
            }
        }

        fun detachFrom(parent: ViewGroup) {
            allViews.forEach { view ->
                parent.removeView(view)
            }
        }

        fun bind(forecast: Forecast) {
            title.text = forecast.dayOfWeek
            temp.text = temp.resources.getString(R.string.temperature_format, forecast.temperature)
            Picasso.with().load(forecast.iconUrl).fit().centerInside().into(icon)
        }

        /**
         * The cell width is the widest of its views, and its height is their stacked sum.
         */
        fun computeBounds() {
            var maxWidth = 0
            var heightFlag = 0
            allViews.forEach { view ->
                maxWidth = maxOf(maxWidth, view.measuredWidth)
                heightFlag += view.measuredHeight
            }
            measuredWidth = maxWidth
            measuredHeight = heightFlag
        }

        /**
         * The title is placed at the top centre, the icon in the centre and the temperature at the
         * bottom centre of the frame; cursor receives each computed rect.
         */
        fun layout(container: Rect, cursor: Rect) {
            Gravity.apply(Gravity.CENTER_HORIZONTAL or Gravity.TOP,
                title.measuredWidth, title.measuredHeight, container, cursor)
            title.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)

            Gravity.apply(Gravity.CENTER,
                icon.measuredWidth, icon.measuredHeight, container, cursor)
            icon.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)

            Gravity.apply(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
                temp.measuredWidth, temp.measuredHeight, container, cursor)
            temp.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)
        }
    }
}
