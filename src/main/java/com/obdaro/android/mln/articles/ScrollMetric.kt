/*
 * Reports how many adapter positions a RecyclerView attached after the user scrolled, as a stream
 * scroll event for one subcategory. The init block registers the instance for scroll and
 * child-attach callbacks. Attach callbacks widen a min/max position window, and any scroll state
 * change sets a flag. sendMetric records the event only when both are present, then resets them,
 * and clear sends once more before unregistering.
 */
package com.obdaro.android.mln.articles

import android.support.v7.widget.RecyclerView
import android.view.View

import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.Subcategory

class ScrollMetric(val subcategory: Subcategory, val recyclerView: RecyclerView) : RecyclerView.OnScrollListener(), RecyclerView.OnChildAttachStateChangeListener {

    private var scrolled = false
    /**
     * These sentinels mean no position has been seen yet, and sendMetric skips reporting until
     * both are replaced.
     */
    private var minPosition = Integer.MAX_VALUE
    private var maxPosition = Integer.MIN_VALUE

    init {
        recyclerView.addOnScrollListener(this)
        recyclerView.addOnChildAttachStateChangeListener(this)
    }

    fun sendMetric() {
        if (scrolled && minPosition != Integer.MAX_VALUE && maxPosition != Integer.MIN_VALUE) {
            // This is a difference, not an item count: attached positions 3 through 10 give a
            // range of 7.
            val range = maxPosition - minPosition
            val session = MLNSession.getExistingInstance(recyclerView.context)
            val scrollEvent = session.eventFactory.createStreamScrollEvent(subcategory, range)
            session.recordEvent(scrollEvent)
        }
        // The reset runs whether or not an event was recorded, so each window starts fresh.
        minPosition = Integer.MAX_VALUE
        maxPosition = Integer.MIN_VALUE
        scrolled = false
    }

    fun clear() {
        sendMetric()
        recyclerView.removeOnScrollListener(this)
        recyclerView.removeOnChildAttachStateChangeListener(this)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Any state change counts, including a change back to idle.
        scrolled = true
    }

    override fun onChildViewDetachedFromWindow(view: View?) {
        // no-op
    }

    override fun onChildViewAttachedToWindow(view: View?) {
        val position = recyclerView.getChildAdapterPosition(view)
        // Views without an adapter position are skipped so NO_POSITION never lands in the window.
        if (position != RecyclerView.NO_POSITION) {
            minPosition = Math.min(position, minPosition)
            maxPosition = Math.max(position, maxPosition)
        }
    }
}
