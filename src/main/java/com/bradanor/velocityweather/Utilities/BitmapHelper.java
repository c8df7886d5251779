package com.bradanor.velocityweather.Utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class BitmapHelper {

    private BitmapHelper() {
    }

    /** A new bitmap of the bottom one's size with the top one drawn over it. */
    public static Bitmap overlayBitmaps(final Bitmap bottom, final Bitmap top) {
        Bitmap result = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bottom, 0, 0, null);
        canvas.drawBitmap(top, 0, 0, null);
        return result;
    }
}
