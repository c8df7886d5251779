/*
 * The map calls load, which stores the map and options before layerDidLoad runs, and unload, which
 * calls layerDidUnload before detaching. Between the two, the protected helpers reach the Google
 * map through map(). Markers added through addMarker are registered with the map, so taps on them
 * come back to this layer's onSelectMarker.
 */
package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.bradanor.velocityweather.Core.LayerException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Something a WeatherMap shows: a layer is loaded onto a map with its options, told of camera
 * moves, marker taps and the host's pause/resume, and unloaded when removed. The map-bound
 * helpers throw LayerException while the layer is not on a loaded map.
 */
public abstract class Layer {

    /**
     * Markers the subclass marks as selected; deselectLayerMarkers empties it.
     */
    protected final List<Marker> selectedMarkers = new ArrayList<>();

    private WeatherMap weatherMap;
    private LayerOptions options;
    private boolean visible = true;

    final void load(final WeatherMap map, final LayerOptions layerOptions) {
        weatherMap = map;
        // A null options argument becomes a default LayerOptions, so getZIndex then returns 0 and
        // options is never null after load.
        options = layerOptions != null ? layerOptions : new LayerOptions();
        layerDidLoad(options);
    }

    final void unload() {
        // The subclass tears down before weatherMap is cleared, so its helpers still reach the map
        // here; options are kept.
        layerDidUnload();
        weatherMap = null;
    }

    protected abstract void layerDidLoad(LayerOptions options);

    protected abstract void layerDidUnload();

    protected void onCameraChange(final CameraPosition position, final Projection projection) {
    }

    protected void onSelectMarker(final Marker marker) {
    }

    protected View getInfoContents(final Context context, final Marker marker) {
        return null;
    }

    protected AnimationView getAnimationView() {
        return null;
    }

    protected void refresh(final RefreshLayerCallback refreshLayerCallback) {
        // By default this reports success at once with a null error, for layers that have nothing
        // to fetch.
        refreshLayerCallback.onRefresh(this, null);
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void setVisible(final boolean visible) {
        // Only records the flag; the shown subclasses override this to show or hide what they
        // drew.
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    protected Context getContext() {
        return weatherMap != null ? weatherMap.getContext() : null;
    }

    protected float getZIndex() {
        return options != null ? options.getZIndex() : 0;
    }

    /** The screen density, by which the layer scales its images. */
    protected float getScale() {
        Context context = getContext();
        // Falls back to 1 when not loaded; at density 2, a 24-unit image scaled by this value is
        // drawn as 48 pixels.
        return context != null ? context.getResources().getDisplayMetrics().density : 1f;
    }

    protected boolean isUseCallout() {
        return weatherMap != null && weatherMap.isUseCallout();
    }

    protected CameraPosition getCameraPosition() throws LayerException {
        return map().getGoogleMap().getCameraPosition();
    }

    protected Projection getProjection() throws LayerException {
        return map().getGoogleMap().getProjection();
    }

    protected Marker addMarker(final MarkerOptions markerOptions) throws LayerException {
        Marker marker = map().getGoogleMap().addMarker(markerOptions);
        // Registering maps the marker to this layer, so WeatherMap's marker-click listener can
        // route taps on it to onSelectMarker.
        map().registerMarker(marker, this);
        return marker;
    }

    /**
     * Tile overlays and polygons are not registered; the caller keeps them and removes them
     * itself.
     */
    protected TileOverlay addTileOverlay(final TileOverlayOptions overlayOptions) throws LayerException {
        return map().getGoogleMap().addTileOverlay(overlayOptions);
    }

    protected Polygon addPolygon(final PolygonOptions polygonOptions) throws LayerException {
        return map().getGoogleMap().addPolygon(polygonOptions);
    }

    protected void animateCamera(final CameraUpdate update) throws LayerException {
        map().getGoogleMap().animateCamera(update);
    }

    protected void deselectLayerMarkers() {
        // The map's callout is hidden too, but only while the layer is attached.
        selectedMarkers.clear();
        if (weatherMap != null) {
            weatherMap.hideCalloutView();
        }
    }

    protected void showCalloutView(final String title, final String subtitle, final Bitmap image, final View.OnClickListener onClick) {
        if (weatherMap != null) {
            weatherMap.showCalloutView(title, subtitle, image, onClick);
        }
    }

    protected WeatherMap getWeatherMap() {
        return weatherMap;
    }

    private WeatherMap map() throws LayerException {
        // Either check failing means the layer is unloaded or the Google map is not yet ready.
        if (weatherMap == null || weatherMap.getGoogleMap() == null) {
            throw new LayerException(getClass().getSimpleName() + " is not on a loaded map");
        }
        return weatherMap;
    }
}
