/*
 * Default options for the shear-marker layer, setting its z-index to 999.
 */
package com.bradanor.velocityweather.Map.ShearMarkers;

import com.bradanor.velocityweather.Map.LayerOptions;

public class ShearMarkersLayerOptions extends LayerOptions
{
	public ShearMarkersLayerOptions()
	{
		zIndex(999);
	}
}
