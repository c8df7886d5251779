package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The label that follows the finger along the legend: the value under it, on its colour. */
public class LegendInfoLayout extends TextView {

    public LegendInfoLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParams(final String label, final int color) {
        setText(label);
        setBackgroundColor(color);
        setTextColor((0.299 * ((color >> 16) & 0xFF) + 0.587 * ((color >> 8) & 0xFF) + 0.114 * (color & 0xFF)) > 150
                ? 0xFF000000 : 0xFFFFFFFF);
    }
}
