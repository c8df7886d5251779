/*
 * Serves one page per legend, each a plain view that paints the legend's entries as equal-width
 * colour bands from left to right. setLegends replaces the whole list, and because every page
 * reports POSITION_NONE, the pager rebuilds all pages afterwards. LegendViewPager reads the
 * current legend back through getLegend to map a touch to an entry.
 */
package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.velocityweather.Core.Legend;

import java.util.ArrayList;
import java.util.List;

/** One page per legend: its entries as equal colour bands, left to right. */
public class LegendSlidePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<Legend> legends = new ArrayList<>();

    public LegendSlidePagerAdapter(final Context context) {
        this.context = context;
    }

    public void setLegends(final List<Legend> newLegends) {
        // Copies the entries, so later changes to the caller's list go unseen until the next call.
        legends.clear();
        legends.addAll(newLegends);
        notifyDataSetChanged();
    }

    public Legend getLegend(final int position) {
        // Out-of-range positions, including any position of an empty adapter, give null instead of
        // throwing.
        return position >= 0 && position < legends.size() ? legends.get(position) : null;
    }

    @Override
    public int getCount() {
        return legends.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(final Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Legend legend = legends.get(position);
        View bar = new View(context) {
            private final Paint paint = new Paint();

            @Override
            protected void onDraw(final Canvas canvas) {
                int count = legend.entries.size();
                for (int i = 0; i < count; i++) {
                    Pair<Integer, String> entry = legend.entries.get(i);
                    paint.setColor(entry.first);
                    // Float division keeps the bands filling the whole width: 4 entries on a
                    // 402-pixel view give edges at 0, 100.5, 201, 301.5 and 402.
                    canvas.drawRect(getWidth() * i / (float) count, 0, getWidth() * (i + 1) / (float) count, getHeight(), paint);
                }
            }
        };
        container.addView(bar);
        return bar;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }
}
