package com.ixrotor.android.mln.views.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Drawable which applies a special effect to the source drawable, including color filters
 */
public class FilterDrawable extends Drawable implements Drawable.Callback {
    /**
     * Paint for filtering the source drawable
     */
    @NonNull
    private final Paint paint;

    /**
     * Canvas for drawing the source
     */
    @NonNull
    private final Canvas canvas;

    /**
     * Source bitmap to be filtered
     */
    @Nullable
    private Bitmap bitmap;

    /**
     * Source drawable to be filtered
     */
    @Nullable
    private Drawable source;

    /**
     * Flag to track status of source
     */
    private boolean sourceInvalid = true;

    public FilterDrawable(ColorFilter filter) {
        this.paint = new Paint();
        this.canvas = new Canvas();
        paint.setColorFilter(filter);
    }

    /**
     * Set a source to be filtered
     */
    public void setSourceDrawable(Drawable source) {
        if (this.equals(source)) {
            throw new IllegalArgumentException("Unable to set FilterDrawable source to itself");
        }

        if (this.source != null) {
            this.source.setCallback(null);
        }

        if (source != null) {
            source.setBounds(getBounds());
            source.setCallback(this);
        }

        this.source = source;
        sourceInvalid = true;

        if (bitmap == null) {
            resetBitmap();
        }

        invalidateSelf();
    }

    /**
     * @return current source to be filtered
     */
    @Nullable
    public Drawable getSourceDrawable() {
        return source;
    }

    /**
     * Update the source drawable bounds
     *
     * @param bounds new target bounds
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Update source bounds
        if (source != null) {
            source.setBounds(bounds);
        }

        // Mark our source as invalid so it gets re-drawn
        sourceInvalid = true;

        resetBitmap();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (bitmap == null || source == null) {
            return;
        }
        if (sourceInvalid) {
            sourceInvalid = false; // Draw once (until invalidation of either the source or the bounds occurs)
            bitmap.eraseColor(0); // Clear bitmap
            source.draw(this.canvas); // Re-draw the source
        }
        // Draw filtered
        final Rect bounds = getBounds();
        canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        if (who.equals(source)) {
            sourceInvalid = true;
        }
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        final Callback cb = getCallback();
        if (cb != null) {
            cb.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        final Callback cb = getCallback();
        if (cb != null) {
            cb.unscheduleDrawable(who, what);
        }
    }

    private void resetBitmap() {
        sourceInvalid = true;

        // Remove the old bitmap and its canvas
        if (bitmap != null) {
            canvas.setBitmap(null); // Remove old canvas' bitmap
            bitmap.recycle(); // Release the old bitmap
            bitmap = null;
        }

        // Create a new bitmap
        final Rect bounds = getBounds();
        if (source != null && bounds.width() > 0 && bounds.height() > 0) {
            bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444);
            canvas.setBitmap(bitmap);
            canvas.translate(-bounds.left, -bounds.top);
        }
    }
}
