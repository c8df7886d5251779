/*
 * Builds the bitmaps for storm report markers and callouts, scaled by screen density. A count
 * above one yields a cluster badge: a cached stacked-circle background with the count drawn over
 * it. Otherwise the report type's image is fetched through MediaManager with a 28dp limit.
 * createMarkerIcon wraps that bitmap as a map marker icon.
 */
package com.bradanor.velocityweather.Map.LSR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.Core.Resources;
import com.bradanor.velocityweather.Utilities.BitmapHelper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Locale;

class LSRMarkerIcons {
    static BitmapDescriptor createMarkerIcon(Context context, String type, int clusterCount) {
        Bitmap bitmap = createMarkerBitmap(context, type, clusterCount);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        // The intermediate bitmap is recycled once wrapped, so only the descriptor is handed back.
        bitmap.recycle();

        return descriptor;
    }

    static Bitmap createMarkerBitmap(Context context, String type, int clusterCount) {
        float density = context.getResources().getDisplayMetrics().density;

        // Cluster marker with count, or the single report image
        Bitmap bitmap;
        if (clusterCount > 1) {
            int width = (int)(30 * density);
            int textSize = (int)(12 * density);
            // The key carries the pixel width, so each screen density caches its own background.
            // At density 2 the width is 60px, the text size is 24px and the key ends in _60.
            String key = String.format(Locale.US, "LSR_Marker_Background_%d", width);
            MediaManager manager = MediaManager.getInstance();
            Bitmap background = manager.getBitmapFromCache(key);
            // A cached background that has been recycled is redrawn and stored again.
            if (background == null || background.isRecycled()) {
                background = drawClusterBackground(width, density);
                manager.addBitmapToCache(key, background);
            }

            Bitmap text = drawCountText(width, textSize, density, clusterCount);
            bitmap =  BitmapHelper.overlayBitmaps(background, text);
            text.recycle();
        }
        else {
            int resource = Resources.getLSRMapImageId(type);
            int maxDimension = (int)(28 * density);
            MediaManager manager = MediaManager.getInstance();
            bitmap = manager.getBitmap(context, resource, maxDimension);
        }

        return bitmap;
    }


    static Bitmap createInfoBitmap(Context context, String type) {
        int resource = Resources.getLSRInfoImageId(type);
        float density = context.getResources().getDisplayMetrics().density;
        int maxDimension = (int)(28 * density);

        MediaManager manager = MediaManager.getInstance();
        return manager.getBitmap(context, resource, maxDimension);
    }

    private static Bitmap drawCountText(int imageSize, float textSize, float density, int count) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        paint.setColor(Color.WHITE);

        // Counts of 100 or more show as >99.
        String text = count < 100 ? Integer.toString(count) : ">99";
        float length = paint.measureText(text);
        float x = (imageSize / 2) - (length / 2.0f);
        // Centres the text horizontally and puts the baseline half a text size below the middle,
        // raised by 2dp. With size 60, text 24 and density 2, y is 30 + 12 - 4 = 38.
        float y = (imageSize / 2) + (textSize / 2.0f) - (2 * density);

        canvas.drawText(text, x, y, paint);

        return bitmap;
    }

    private static Bitmap drawClusterBackground(int imageSize, float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(density);

        Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draws three circles from back to front, each a blue fill with a 1dp white outline. The
        // back ones are smaller and offset left and down. At size 60 and density 2 the centres and
        // radii are (22,38) r20, (26,34) r22, then (30,30) r24.
        for (int i = 2; i >= 0; i--) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(0, 158, 255));
            canvas.drawCircle((imageSize / 2) - (i * 2 * density), (imageSize / 2) + (i * 2 * density), (imageSize / 2) - ((i + 3) * density), paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawCircle((imageSize / 2) - (i * 2 * density), (imageSize / 2) + (i * 2 * density), (imageSize / 2) - ((i + 3) * density), paint);
        }

        return bitmap;
    }
}
