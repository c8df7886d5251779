/*
 * Supplies the upper and lower shear-marker images, either as map-marker descriptors or as raw
 * bitmaps, each sized for the screen density and a zoom level. Every accessor looks up the image
 * id, gets a pixel size from calculateIconSize, and asks the shared MediaManager for the image at
 * that size. The descriptors are used for map markers, and the bitmaps for the animation overlay
 * and the callout.
 */
package com.bradanor.velocityweather.Map.ShearMarkers;

import android.content.Context;
import android.graphics.Bitmap;

import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.Core.Resources;
import com.google.android.gms.maps.model.BitmapDescriptor;

class ShearMarkerBitmaps
{
    /**
     * Returns the upper image as a map-marker icon, scaled by the display density of the given
     * context.
     */
    static BitmapDescriptor getUpperDescriptor(Context context, float zoomLevel)
    {
        int id = Resources.getSheerMarkerUpperImageId();
        int size = calculateIconSize(context.getResources().getDisplayMetrics().density, zoomLevel);
        BitmapDescriptor descriptor = MediaManager.getInstance().getBitmapDescriptor(context, id, size );

        return descriptor;
    }

    static BitmapDescriptor getLowerDescriptor(Context context, float zoomLevel)
    {
        int id = Resources.getSheerMarkerLowerImageId();
        int size = calculateIconSize(context.getResources().getDisplayMetrics().density, zoomLevel);
        BitmapDescriptor descriptor = MediaManager.getInstance().getBitmapDescriptor(context, id, size );

        return descriptor;
    }

    /**
     * Returns the upper image as a plain Bitmap for canvas drawing. It uses the same id and size
     * rule as getUpperDescriptor.
     */
    static Bitmap getUpperBitmap(Context context, float zoomLevel)
    {
        int id = Resources.getSheerMarkerUpperImageId();
        int size = calculateIconSize(context.getResources().getDisplayMetrics().density, zoomLevel);
        Bitmap  bitmap = MediaManager.getInstance().getBitmap(context, id, size );
        return bitmap;
    }

    static Bitmap getLowerBitmap(Context context, float zoomLevel)
    {
        int id = Resources.getSheerMarkerLowerImageId();
        int size = calculateIconSize(context.getResources().getDisplayMetrics().density, zoomLevel);
        Bitmap  bitmap = MediaManager.getInstance().getBitmap(context, id, size );
        return bitmap;
    }
    /**
     * Converts a density factor and zoom level into an icon edge length in pixels. Every branch
     * gives 30 * density, cast down to int, so density 2.0 yields 60 and density 1.5 yields 45 at
     * any zoom.
     */
    static int calculateIconSize(float density,float zoomLevel)
    {
        int iconSize;
        if(zoomLevel <4)
        {
            iconSize =(int) (30 * density);
        }
        else if(zoomLevel < 5)
        {
            iconSize = (int)(30 * density);
        }
        else if(zoomLevel < 6)
        {
            iconSize = (int)(30 * density);
        }
        else
        {
            iconSize =(int) (30 * density);
        }
        return iconSize;
    }
}
