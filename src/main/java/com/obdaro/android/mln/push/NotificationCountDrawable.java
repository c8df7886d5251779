/*
 * Draws a tinted icon and, when a text is set, a filled circle holding that text over the icon's
 * top-right corner. The wrapped icon supplies the intrinsic size and follows this drawable's
 * bounds, alpha and colour filter. setIcon and setText swap the parts and request a redraw.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.google.common.base.Optional;

/**
 * A menu icon with a badge that shows the unread count in its top right corner.
 */
public class NotificationCountDrawable extends Drawable {

    private final AppThemeTinter tinter;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private Drawable icon;
    private Optional<String> text;

    public NotificationCountDrawable(final Context context, final Optional<String> text, @DrawableRes final int icon,
                                     final AppThemeTinter tinter) {
        // The tinter is stored before setIcon runs, because setIcon applies its colour filter.
        this.tinter = tinter;
        this.text = text;
        final float density = context.getResources().getDisplayMetrics().density;
        badgePaint.setColor(0xFFD32F2F);
        textPaint.setColor(0xFFFFFFFF);
        // Scaling 9 by density keeps the badge text at 9dp on any screen; at density 2 that is 18
        // pixels.
        textPaint.setTextSize(9 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setIcon(context, icon);
    }

    public void setIcon(final Context context, @DrawableRes final int iconRes) {
        // mutate gives this icon its own state, so the colour filter does not reach other
        // drawables loaded from the same resource.
        icon = ContextCompat.getDrawable(context, iconRes).mutate();
        icon.setColorFilter(tinter.invertibleColorFilter());
        // Bounds are copied now because onBoundsChange only runs when the bounds change, not when
        // the icon is replaced.
        icon.setBounds(getBounds());
        invalidateSelf();
    }

    public void setText(final Optional<String> text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void draw(final Canvas canvas) {
        icon.draw(canvas);
        if (text.isPresent()) {
            final Rect bounds = getBounds();
            // Bounds of 48 by 32 give a radius of 8 and a centre 8 in from the right and 8 down
            // from the top, so the circle touches those two edges.
            final float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            final float cx = bounds.right - radius;
            final float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, badgePaint);
            final String value = text.get();
            textPaint.getTextBounds(value, 0, value.length(), textBounds);
            // The paint's alignment centres the text horizontally. Adding half the text's height
            // to the baseline roughly centres it vertically in the circle.
            canvas.drawText(value, cx, cy + textBounds.height() / 2f, textPaint);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        // Alpha and colour filter reach only the icon; the badge and its text keep their own
        // paints.
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
