/*
 * Replaces its text with a pill. getSize and draw measure with a copy of the line's paint at the
 * span's text size and add one corner radius of padding on each side. draw then fills a rounded
 * rectangle over the full line height and draws the text inside it, vertically centred.
 */
package com.ixrotor.android.mln.views.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.text.style.ReplacementSpan;

/**
 * Draws its text in its own size and colour on a rounded rectangle of the background colour.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private final float cornerRadius;
    private final float textSize;
    @ColorInt
    private final int textColor;
    @ColorInt
    private int backgroundColor;

    public RoundedBackgroundSpan(final float cornerRadius, final float textSize, @ColorInt final int textColor,
                                 @ColorInt final int backgroundColor) {
        this.cornerRadius = cornerRadius;
        this.textSize = textSize;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(@ColorInt final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
                       final Paint.FontMetricsInt fm) {
        // fm is left untouched, so line height comes from the surrounding text; 40 pixels of text
        // with radius 6 reserve 52.
        return Math.round(spanPaint(paint).measureText(text, start, end) + 2 * cornerRadius);
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x,
                     final int top, final int y, final int bottom, final Paint paint) {
        final Paint textPaint = spanPaint(paint);
        final float width = textPaint.measureText(text, start, end) + 2 * cornerRadius;
        final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), cornerRadius, cornerRadius, background);
        textPaint.setColor(textColor);
        // Centres the glyph box between top and bottom: with top 0, bottom 40, ascent -20 and
        // descent 5, the baseline is 27.5.
        final float baseline = (top + bottom - textPaint.ascent() - textPaint.descent()) / 2;
        canvas.drawText(text, start, end, x + cornerRadius, baseline, textPaint);
    }

    private Paint spanPaint(final Paint paint) {
        // Copies the paint so the shared one passed in by the layout keeps its own size and
        // colour.
        final Paint result = new Paint(paint);
        result.setTextSize(textSize);
        return result;
    }
}
