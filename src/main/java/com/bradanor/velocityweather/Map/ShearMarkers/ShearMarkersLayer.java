/*
 * Shows shear markers fetched from the weather API as Google Maps markers, and refreshes them on a
 * timer while the layer is active and visible. A map from each map Marker to its ShearMarker ties
 * clicks, icon changes, visibility and clearing back to the data. Load starts the timer and an
 * initial fetch. Each tick replaces all markers with the latest list, and unload removes them and
 * stops the timer. Icons switch between upper and lower images by tilt, and are rebuilt when the
 * computed icon size changes with the camera.
 */
package com.bradanor.velocityweather.Map.ShearMarkers;

import android.graphics.Bitmap;

import com.bradanor.velocityweather.Core.LayerException;
import com.bradanor.velocityweather.Core.RequestTextProduct;
import com.bradanor.velocityweather.Core.ShearMarker;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.AnimationView;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Timer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShearMarkersLayer extends Layer
{
	public interface OnShearMarkerClickListener
	{
        /**
         * Called when a ShearMarker is clicked.
         *
         * @param shearMarker The ShearMarker which was clicked.
         * @param deselected True if the marker was already selected when it was clicked.
         */
        void onClick(ShearMarker shearMarker, boolean deselected);
	}

	/**
	 * Receives marker clicks. It is cleared on unload, so callers must register again after
	 * reloading.
	 */
	private OnShearMarkerClickListener clickListener;
	/**
	 * Holds every marker this layer added. It is the only record used to remove, restyle, hide or
	 * look up markers.
	 */
	private Map<Marker, ShearMarker> shearMarkerByMarker = new HashMap<Marker, ShearMarker>();
    private RequestTextProduct pendingRequest;
    /**
     * Rotation in degrees applied to new markers and to the animation view. Nothing in this class
     * changes it from 0.
     */
    private int rotation = 0;
    /**
     * Last icon size computed in addMarkers or onCameraChange. onCameraChange compares against it
     * to skip redundant icon swaps.
     */
    private int iconSize;

	private Timer refreshTimer = new Timer(60000L, new Timer.TimerListener()
	{
		@Override
        public void onTimerTick() {
            // Cancels any request still in flight, so an older response cannot arrive after the
            // newer one.
            if(pendingRequest != null){

                pendingRequest.cancel();
            }
            pendingRequest = VelocityWeatherAPI.requestShearMarkers(new VelocityWeatherAPI.RequestShearMarkersCallback()
            {
                @Override   public void onResponse(List<ShearMarker> list, Throwable throwable) {

                    // On failure the existing markers are kept instead of being cleared.
                    if (throwable != null)
                    {
                        return;
                    }
                    // Clears before adding, so a successful empty list removes every marker.
                    clearMarkers();
                    if (list != null && !list.isEmpty())
                    {
                        addMarkers(list);
                    }

                }

            });
        }
	});

	@Override
	protected void layerDidLoad(LayerOptions options)
	{
		refreshTimer.start();
        // The initial fetch only adds markers. An error or empty list leaves the layer empty until
        // a timer tick succeeds.
        VelocityWeatherAPI.requestShearMarkers(new VelocityWeatherAPI.RequestShearMarkersCallback(){
            @Override
            public void onResponse(List<ShearMarker> list, Throwable throwable) {
                if(list != null && !list.isEmpty()){
                    addMarkers(list);
                }
            }
        });

	}

	/**
	 * Creates one map marker per ShearMarker, centred on its coordinate and using the layer's
	 * z-index and rotation. It also caches iconSize. A LayerException from the camera lookup
	 * aborts the whole batch. A failure on a single marker skips only that marker.
	 */
	private void addMarkers(List<ShearMarker> markers) {
        try{
            CameraPosition cpos = getCameraPosition();
            // getScale() is passed as the density factor, matching how onCameraChange computes the
            // size, so the two values can be compared.
            iconSize = ShearMarkerBitmaps.calculateIconSize(this.getScale(), (float) cpos.zoom);
            BitmapDescriptor lower = ShearMarkerBitmaps.getLowerDescriptor(getContext(),cpos.zoom);
            BitmapDescriptor upper = ShearMarkerBitmaps.getUpperDescriptor(getContext(), cpos.zoom);

            for(ShearMarker marker: markers)
            {
                // Markers without a coordinate are skipped.
                if(marker.coordinate != null && ((marker.tilt > 2 && upper!=null)|| lower != null)){


                MarkerOptions options = new MarkerOptions()
                        .position(marker.coordinate)
                        .icon(marker.tilt > 2?upper:lower)
                        .anchor(.5f, .5f)
                        .zIndex(getZIndex())
                        .rotation(rotation);
                try
                {
                    Marker realMarker = addMarker(options);
                    shearMarkerByMarker.put(realMarker, marker);
                }
                catch (LayerException e)
                {
                    e.printStackTrace();
                }
                }
            }
        }catch (LayerException e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Deselects first so no selection refers to markers about to be removed, then removes each map
	 * marker and empties the lookup.
	 */
	private void clearMarkers()
	{
		deselectLayerMarkers();
		for(Marker marker: shearMarkerByMarker.keySet())
		{
			marker.remove();
		}
		shearMarkerByMarker.clear();
	}

	@Override
	protected void onSelectMarker(Marker marker)
	{
		// Ignores markers that belong to other layers.
		if(marker != null && shearMarkerByMarker.keySet().contains(marker))
		{
			// Clicking an already selected marker leaves the selection and callout unchanged, and
			// reports deselected = true to the listener.
			boolean deselected = selectedMarkers.contains(marker);
			ShearMarker shearMarker = shearMarkerByMarker.get(marker);
			if(!deselected)
			{
				selectedMarkers.clear();
				selectedMarkers.add(marker);
				if(isUseCallout()) showMarkerCallout(shearMarkerByMarker.get(marker));
			}
			if(clickListener != null)
			{
				clickListener.onClick(shearMarker, deselected);
			}
		}
	}
    @Override
    protected void onCameraChange(CameraPosition position,Projection p){
        // Icons are only reissued when the size differs from the cached iconSize. Unchanged sizes
        // skip the descriptor lookups.
        if(ShearMarkerBitmaps.calculateIconSize(this.getScale(), (float)position.zoom)!= iconSize){
           iconSize = ShearMarkerBitmaps.calculateIconSize(this.getScale(), (float)position.zoom);
            BitmapDescriptor lower = ShearMarkerBitmaps.getLowerDescriptor(getContext(),position.zoom);
            BitmapDescriptor upper = ShearMarkerBitmaps.getUpperDescriptor(getContext(), position.zoom);
            for(Map.Entry<Marker,ShearMarker> marker : shearMarkerByMarker.entrySet()){
                marker.getKey().setIcon(marker.getValue().tilt > 2?upper: lower);
            }
        }
    }

	@Override
	protected void layerDidUnload()
	{
		clearMarkers();
		refreshTimer.stop();
		clickListener = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshTimer.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		refreshTimer.pause();
	}

	@Override
	protected void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// Hidden layers pause refreshing, and showing the layer starts it again. Every marker
		// follows the same visibility.
		if(!visible)
		{
			refreshTimer.pause();
		}
		else
		{
			refreshTimer.start();
		}
		for(Marker shearMarker: shearMarkerByMarker.keySet())
		{
			shearMarker.setVisible(visible);
		}
	}

	/**
	 * Builds a fresh overlay from the current markers and projection. It returns null if the layer
	 * cannot supply them.
	 */
	@Override
	protected AnimationView getAnimationView()
	{
		try
		{
			return new ShearMarkersAnimationView(getContext(), ShearMarkersLayer.this, getProjection());
		}
		catch (LayerException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public Collection<ShearMarker> getShearMarkers()
	{
		// Read-only view over the live values, so it reflects later refreshes and cannot be used
		// to modify the map.
		return shearMarkerByMarker != null ? Collections. <ShearMarker>unmodifiableCollection(shearMarkerByMarker.values()) : Collections. <ShearMarker>emptyList();
	}

	int getRotation()
	{
		return rotation;
	}

	@Override
	protected CameraPosition getCameraPosition() throws LayerException
	{
		return super.getCameraPosition();
	}

	public void setOnShearMarkerClickListener(OnShearMarkerClickListener onShearMarkerClickListener)
	{
		this.clickListener = onShearMarkerClickListener;
	}


	private void showMarkerCallout(ShearMarker marker)
	{
		// The callout image is requested with a fixed zoom of 15 rather than the camera zoom.
		Bitmap bitmap = marker.tilt > 2 ? ShearMarkerBitmaps.getUpperBitmap(getContext(), 15) : ShearMarkerBitmaps.getLowerBitmap(getContext(), 15);
		// The body shows "ID: " plus the shear description, or is empty when shear is null.
		showCalloutView("Shear Marker", marker.shear != null ? "ID: " + marker.shear.getDescription() : "" , bitmap, null);
	}
}
