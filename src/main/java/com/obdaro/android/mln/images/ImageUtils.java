/*
 * Loads image files at reduced size and shows bitmaps in ImageViews. decodeFile reads only the
 * bounds first to choose a power-of-two sample size, then decodes; aspectFitBitmap scales that
 * result, up or down, to fit inside the requested box. crossFadeImage fades from whatever the view
 * shows to a new bitmap.
 */
package com.obdaro.android.mln.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtils {


    public static Bitmap aspectFitBitmap(File origBitmap, int height, int width) {
        Bitmap b = decodeFile(origBitmap, height, width);
        if (b == null) {
            return null;
        }

        int origHeight = b.getHeight();
        int origWidth = b.getWidth();

        Matrix matrix = new Matrix();
        // The smaller ratio makes both sides fit: a bitmap 1000 wide and 500 high into height 300
        // and width 400 gives min(0.6, 0.4) = 0.4, so 400 by 200.
        float scaleFactor = (float) Math.min(height / (double) origHeight, width / (double) origWidth);
        matrix.postScale(scaleFactor, scaleFactor);


        Bitmap resized =
                Bitmap.createBitmap(b, 0, 0, origWidth, origHeight, matrix, true);
        return resized;
    }

    public static Bitmap decodeFile(File f, int height, int width) {
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled and no pixels are allocated, which is why the
            // file is opened a second time below.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            // The exponent is the rounded base-0.5 log of the larger ratio: a 4000 by 3000 image
            // for width 400 and height 300 gives ratios 0.1, log 3.32, rounded to 3, so scale 8.
            if (o.outHeight > height || o.outWidth > width) {
                scale = (int) Math.pow(2, (int) Math.round(
                        Math.log(Math.max(height / (double) o.outHeight,
                                width / (double) o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inPurgeable = true;

            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        }
        // IOExceptions are swallowed, so b stays null when the file can't be opened or the decoder
        // rejects it.
        return b;
    }

    public static void crossFadeImage(ImageView iv, final Bitmap bitmap, int time) {

        final Resources res = iv.getResources();


        Drawable current = iv.getDrawable();

        if (null != current) {
            Drawable[] arrayDrawables = new Drawable[2];
            if (current instanceof TransitionDrawable) {
                TransitionDrawable transitionDrawable = (TransitionDrawable) current;
                final int count = transitionDrawable.getNumberOfLayers();
                // An earlier cross-fade leaves a TransitionDrawable; keeping only its top layer
                // stops transitions nesting on repeated calls.
                current = transitionDrawable.getDrawable(count - 1);
            }

            arrayDrawables[0] = current.getCurrent();

            BitmapDrawable bitmapDrawable2 = new BitmapDrawable(res, bitmap);
            arrayDrawables[1] = bitmapDrawable2;
            TransitionDrawable transitionDrawable = new TransitionDrawable(
                    arrayDrawables);
            transitionDrawable.setCrossFadeEnabled(true);
            iv.setImageDrawable(transitionDrawable);

            transitionDrawable.startTransition(time);
        } else {
            // With nothing displayed yet, the bitmap is set directly with no fade.
            iv.setImageBitmap(bitmap);
        }

    }
}
