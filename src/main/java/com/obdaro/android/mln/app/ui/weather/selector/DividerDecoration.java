/*
 * Gives every item, the last included, a gap of height pixels below it and draws the divider
 * drawable into that gap, spanning the list's width between its left and right padding.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable below each item of the list, leaving room for it.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final Drawable divider;

    public DividerDecoration(final int height, final Drawable divider) {
        this.height = height;
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            // Adds the translation so the divider follows an item while it moves. Example: bottom
            // 200 and translationY -20.5 give -20 after truncation, so the divider is drawn from
            // 180 to 180 + height.
            final int top = child.getBottom() + (int) child.getTranslationY();
            divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height);
            divider.draw(canvas);
        }
    }
}
