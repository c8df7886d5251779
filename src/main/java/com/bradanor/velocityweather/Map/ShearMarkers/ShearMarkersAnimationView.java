/*
 * Draws a snapshot of the layer's shear markers on a canvas for animation frames. The constructor
 * projects each marker's coordinate to screen pixels once, using the projection it is given.
 * onDraw then paints the upper or lower bitmap at those fixed points, rotated by the layer's
 * rotation.
 */
package com.bradanor.velocityweather.Map.ShearMarkers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.bradanor.velocityweather.Core.LayerException;
import com.bradanor.velocityweather.Core.ShearMarker;
import com.bradanor.velocityweather.Map.AnimationView;
import com.google.android.gms.maps.Projection;

import java.util.HashMap;
import java.util.Map;

class ShearMarkersAnimationView extends AnimationView
{
    private int rotation;

	/**
	 * Keyed by top-left screen position. Point compares by x and y, so two markers landing on the
	 * same pixel keep only the later tilt.
	 */
	private Map<Point, Integer> pointTilts = new HashMap<Point, Integer>();
	private Bitmap upperBitmap;
	private Bitmap lowerBitmap;


	ShearMarkersAnimationView(Context context, ShearMarkersLayer layer, Projection projection) {
		super(context, layer);
		// If the layer throws, the stack trace is printed and the view keeps whatever it had built
		// so far, which may be nothing.
		try
		{
			upperBitmap = ShearMarkerBitmaps.getUpperBitmap(context, layer.getCameraPosition().zoom);
			lowerBitmap = ShearMarkerBitmaps.getLowerBitmap(context, layer.getCameraPosition().zoom);
            rotation = layer.getRotation();

			for(ShearMarker marker: layer.getShearMarkers())
			{
				Point point = projection.toScreenLocation(marker.coordinate);
				// Shifts the projected centre to the bitmap's top-left corner, so the image is
				// centred on the coordinate. For example, (200,300) with a 60×60 bitmap is stored
				// as (170,270).
				point.x = (int)(point.x - upperBitmap.getWidth() * .5f);
				point.y = (int)(point.y - upperBitmap.getHeight() * .5f);
				pointTilts.put(point, marker.tilt);
			}
		}
		catch (LayerException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for(Map.Entry<Point, Integer> pointTilt: pointTilts.entrySet())
		{
			// Tilt above 2 selects the upper image, so tilt 3 draws upper and tilt 2 draws lower.
			Bitmap b = pointTilt.getValue() > 2 ? upperBitmap : lowerBitmap;
			Point p = pointTilt.getKey();
			if(b != null && !b.isRecycled())
			{
                // save/restore keeps each marker's rotation from adding onto the next one's. The
                // pivot is the bitmap centre, so markers spin in place.
                canvas.save();
                canvas.rotate(rotation, p.x + (.5f * b.getWidth()) , p.y + (.5f * b.getHeight()));
				canvas.drawBitmap(b, p.x, p.y, null);
                canvas.restore();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
