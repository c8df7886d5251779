/*
 * Draws a fixed snapshot of the storm report markers that were visible when the view was built.
 * The constructor reads the layer's clusters and reports and keeps only cluster heads inside the
 * projection's visible bounds. For each one it stores a screen position and the id of its bitmap.
 * onDraw only replays that list, so later camera moves are not reflected. Clusters of equal type
 * and count share one bitmap, and all bitmaps are recycled when the view leaves the window.
 */
package com.bradanor.velocityweather.Map.LSR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Pair;

import com.bradanor.velocityweather.Core.LocalStormReport;
import com.bradanor.velocityweather.Map.AnimationView;
import com.bradanor.velocityweather.Map.Layer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LSRAnimationView extends AnimationView {
    private List<Pair<Point, Integer>> points = new ArrayList<>();
    private Map<Integer, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Gives each distinct (type, count) pair a sequential id equal to the map's size when the pair
     * is added: the first pair gets 0 and the next new one gets 1, so equal markers reuse one
     * cached bitmap.
     */
    private Map<Pair<Object, Integer>, Integer> bitmapKeys = new HashMap<>();

    LSRAnimationView(Context context, Layer layer, Projection projection) {
        super(context, layer);

        Map<Integer, List<Integer>> clusters = ((LSRLayer)layer).getClusters();
        List<LocalStormReport> reports = ((LSRLayer)layer).getLocalStormReports();
        LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;

        for (Map.Entry<Integer, List<Integer>> entry : clusters.entrySet()) {
            LocalStormReport report = reports.get(entry.getKey());
            // Check if report should be added
            if (report == null || !bounds.contains(report.coordinate)) {
                continue;
            }

            // Get the correct bitmap
            int count = entry.getValue().size();
            Pair<Object, Integer> typeAndCount = new Pair<Object, Integer>(report.type, count);
            if (!bitmapKeys.containsKey(typeAndCount)) {
                bitmapKeys.put(typeAndCount, bitmapKeys.size());
            }
            int key = bitmapKeys.get(typeAndCount);
            if (!bitmapCache.containsKey(key)) {
                Bitmap bitmap = LSRMarkerIcons.createMarkerBitmap(context, report.type, count);
                bitmapCache.put(key, bitmap);
            }

            // Anchor in center bottom
            Point point = projection.toScreenLocation(report.coordinate);
            // Shifting by half the width and the full height puts the bitmap's bottom centre on
            // the coordinate; a 60x60 bitmap at (200, 300) is drawn from (170, 240).
            point.x -= bitmapCache.get(key).getWidth() / 2;
            point.y -= bitmapCache.get(key).getHeight();

            // Add to points cache
            points.add(new Pair<>(point, key));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Pair<Point, Integer> pair : points) {
            Bitmap bitmap = bitmapCache.get(pair.second);
            // After onDetachedFromWindow the cache is empty, so the lookup returns null and the
            // point is skipped.
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, pair.first.x, pair.first.y, null);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Recycle bitmaps
        for (Bitmap bitmap : bitmapCache.values()) {
            bitmap.recycle();
        }
        bitmapCache.clear();
    }
}
