/*
 * Renders drawable resources into bitmaps scaled to a requested largest side, and keeps them in
 * one shared cache so later requests reuse the same bitmap. getBitmapDescriptor wraps getBitmap's
 * result for map markers.
 */
package com.bradanor.velocityweather.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Locale;

/** Draws the SDK's images at a size and keeps them in a memory cache. */
public final class MediaManager {

    private static final MediaManager INSTANCE = new MediaManager();

    /**
     * LruCache counts each entry as size 1 by default, so at most 64 bitmaps are held. Beyond that
     * the least recently used one is evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(64);

    public static MediaManager getInstance() {
        return INSTANCE;
    }

    public Bitmap getBitmapFromCache(final String key) {
        return cache.get(key);
    }

    public void addBitmapToCache(final String key, final Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    /** The image scaled so its larger side is maxDimension pixels. */
    public Bitmap getBitmap(final Context context, final int resId, final int maxDimension) {
        // The key combines resource id and size, so one resource drawn at two sizes occupies two
        // separate entries.
        String key = String.format(Locale.US, "res_%d_%d", resId, maxDimension);
        Bitmap bitmap = getBitmapFromCache(key);
        // A recycled bitmap can no longer be drawn, so it is rendered again and replaces the stale
        // entry.
        if (bitmap == null || bitmap.isRecycled()) {
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            // Drawables without an intrinsic size report -1, so each side is clamped to at least 1
            // to avoid dividing by zero. For example, a 48x24 drawable with maxDimension 96 gives
            // a scale of 2 and a 96x48 bitmap.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            float scale = (float) maxDimension / Math.max(width, height);
            bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)),
                    Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            addBitmapToCache(key, bitmap);
        }
        return bitmap;
    }

    public BitmapDescriptor getBitmapDescriptor(final Context context, final int resId, final int maxDimension) {
        return BitmapDescriptorFactory.fromBitmap(getBitmap(context, resId, maxDimension));
    }
}
