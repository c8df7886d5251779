// Stand-in for android.support.v8.renderscript.Allocation: the ARGB pixels of a bitmap.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final int width;
    final int height;
    final int[] pixels;

    private Allocation(final Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static Allocation createFromBitmap(final RenderScript rs, final Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void copyTo(final Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Empty here, while RenderScript's destroy releases the allocation's resources.
     */
    public void destroy() {
    }
}
