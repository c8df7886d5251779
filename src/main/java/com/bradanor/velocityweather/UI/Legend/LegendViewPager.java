/*
 * A legend pager whose paging can be switched off while the user reads values, and which maps a
 * screen x to the colour entry of the page in view. A page-change listener keeps a scrolling flag
 * that callers can check before reading a value. getColor takes the legend from
 * LegendSlidePagerAdapter and picks the band under the touch.
 */
package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import com.bradanor.velocityweather.Core.Legend;

/** The pager of legends under the map; paging stops while the finger reads a value. */
public class LegendViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private boolean scrolling;

    public LegendViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
                scrolling = state != SCROLL_STATE_IDLE;
            }
        });
    }

    public void setPagingEnabled(final boolean enabled) {
        pagingEnabled = enabled;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /** The colour and value of the current legend under screen x, or null. */
    public Pair<Integer, String> getColor(final int rawX) {
        Legend legend = getAdapter() instanceof LegendSlidePagerAdapter
                ? ((LegendSlidePagerAdapter) getAdapter()).getLegend(getCurrentItem()) : null;
        if (legend == null || legend.entries.isEmpty() || getWidth() == 0) {
            return null;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Example: a view at screen x 20, 300 wide, with 5 entries, and rawX 140 gives 120 * 5 /
        // 300 = 2; rawX 330 gives 5, which is clamped to 4 below.
        int index = (rawX - location[0]) * legend.entries.size() / getWidth();
        return legend.entries.get(Math.max(0, Math.min(legend.entries.size() - 1, index)));
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // When paging is disabled, super never sees the event, so the pager neither starts nor
        // continues a drag.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
