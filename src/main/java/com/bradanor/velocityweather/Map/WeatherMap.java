/*
 * All work runs through one main-looper Handler and two maps. layers holds each layer with its
 * options until the Google map reports loaded, and then loads them all; layers added later load at
 * once. markerLayers routes marker taps back to the layer that added the marker. Two
 * self-reposting runnables drive the periodic refresh and the timeline. The timeline's frame index
 * comes from the first animated layer with instances and is passed to every FrameLayer. onDestroy
 * must come last: it drops pending posts and unloads every layer.
 */
package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bradanor.velocityweather.Core.ProductInstance;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Core.Legend;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows layers on the Google map of a WeatherMapView: loads them once the map is ready, passes
 * them camera moves, marker taps and pause/resume, refreshes them every refreshPeriod minutes,
 * and plays the frames of the animated layers as a timeline.
 */
public class WeatherMap {

    /** Timeline states: the first two count as playing. */
    public static final int TIMELINE_PLAYING = 0;
    public static final int TIMELINE_LOADING = 1;
    public static final int TIMELINE_STOPPED = 2;

    /**
     * Delay between timeline frames: two frames per second.
     */
    static final long FRAME_MILLIS = 500;

    public interface OnCreateWeatherMapListener {
        void onWeatherMapReady();

        void onWeatherMapLoaded(Throwable throwable);
    }

    public interface OnWeatherMapDelegate {
        void onTimelineStateChanged(int state, ProductInstance instance, int progress);
    }

    public interface AnimationLoadingProgressListener {
        void onProgressChanged(int progress);
    }

    public interface OnWeatherMapProductInstancesListener {
        void onProductInstancesUpdate(Layer layer, List<ProductInstance> productInstances);
    }

    public interface OnWeatherMapLongClickListener {
        void onWeatherMapLongClick(LatLng location);
    }

    protected final WeatherMapView view;
    private final Context context;
    private final OnCreateWeatherMapListener createListener;
    /**
     * A main-looper handler, so both runnables run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A HashMap, so iteration, and with it the choice of timeline and legend layer, does not
     * follow the order in which layers were added.
     */
    private final Map<Layer, LayerOptions> layers = new HashMap<>();
    /**
     * Filled by Layer.addMarker and emptied layer by layer in removeLayer.
     */
    private final Map<Marker, Layer> markerLayers = new HashMap<>();

    private GoogleMap googleMap;
    private boolean loaded;
    private int refreshPeriod;
    private OnWeatherMapDelegate delegate;
    private OnWeatherMapProductInstancesListener instancesListener;
    private OnWeatherMapLongClickListener longClickListener;
    private boolean animating;
    /**
     * Timeline position counted in play order, before it is mapped to an instance index.
     */
    private int frame;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayers();
            if (refreshPeriod > 0) {
                // Reposts itself, e.g. a period of 5 gives 300000 ms; with a period of 0 the chain
                // ends after this run.
                handler.postDelayed(this, refreshPeriod * 60000L);
            }
        }
    };

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // Once stopAnimation clears animating, a run that was already queued shows nothing and
            // does not repost.
            if (animating) {
                showFrame(frame + 1);
                handler.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    public WeatherMap(final WeatherMapView view, final Context context, final OnCreateWeatherMapListener listener) {
        this.view = view;
        this.context = context;
        this.createListener = listener;
        view.setOnWeatherMapViewLongTouchListener(new WeatherMapView.LongTouchListener() {
            @Override
            public boolean onLongTouch(final MotionEvent event, final float x, final float y) {
                // Returning false leaves the touch unconsumed when there is no map or listener
                // yet.
                if (googleMap == null || longClickListener == null) {
                    return false;
                }
                // x and y are screen coordinates; subtracting the view's on-screen origin gives
                // the point inside the map, which the projection turns into a LatLng.
                int[] origin = new int[2];
                view.getLocationOnScreen(origin);
                longClickListener.onWeatherMapLongClick(googleMap.getProjection()
                        .fromScreenLocation(new Point((int) x - origin[0], (int) y - origin[1])));
                return true;
            }
        });
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                mapReady(map);
            }
        });
    }

    void mapReady(final GoogleMap map) {
        googleMap = map;
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                Layer layer = markerLayers.get(marker);
                if (layer != null) {
                    layer.onSelectMarker(marker);
                }
                // Returning true consumes the click, which stops the Google map's default info
                // window and camera move; that happens only for markers a layer registered.
                return layer != null && isUseCallout();
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Each layer gets the settled camera and projection once the camera stops moving.
                for (Layer layer : getLayers()) {
                    layer.onCameraChange(googleMap.getCameraPosition(), googleMap.getProjection());
                }
            }
        });
        // onWeatherMapReady fires as soon as the GoogleMap object exists; the layers wait for the
        // loaded callback below.
        createListener.onWeatherMapReady();
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                loaded = true;
                // Layers added before this point are loaded now, each with the options stored for
                // it.
                for (Map.Entry<Layer, LayerOptions> entry : layers.entrySet()) {
                    entry.getKey().load(WeatherMap.this, entry.getValue());
                }
                createListener.onWeatherMapLoaded(null);
            }
        });
    }

    public Context getContext() {
        return context;
    }

    GoogleMap getGoogleMap() {
        return googleMap;
    }

    public boolean isLoaded() {
        return loaded;
    }

    boolean isUseCallout() {
        // Always true here, so taps on registered markers are always consumed.
        return true;
    }

    void registerMarker(final Marker marker, final Layer layer) {
        markerLayers.put(marker, layer);
    }

    public void addLayer(final Layer layer, final LayerOptions options) {
        // Adding a layer that is already present replaces its options and, once the map is loaded,
        // calls load again.
        layers.put(layer, options);
        if (loaded) {
            layer.load(this, options);
        }
    }

    public void removeLayer(final Layer layer) {
        // Unload runs only for a layer that was held while the map is loaded, since only then was
        // that layer loaded.
        if (layers.remove(layer) != null && loaded) {
            layer.unload();
        }
        // Drops every marker entry owned by this layer, so later taps on those markers are not
        // routed.
        markerLayers.values().removeAll(java.util.Collections.singleton(layer));
    }

    public List<Layer> getLayers() {
        // A copy, so callers such as onDestroy can remove layers while looping.
        return new ArrayList<>(layers.keySet());
    }

    public List<Layer> getLayersByType(final Class<?> type) {
        List<Layer> result = new ArrayList<>();
        for (Layer layer : layers.keySet()) {
            // isInstance matches subclasses too.
            if (type.isInstance(layer)) {
                result.add(layer);
            }
        }
        return result;
    }

    /** Tells the listener of a layer's new product instances. */
    protected void productInstancesUpdated(final Layer layer, final List<ProductInstance> instances) {
        if (instancesListener != null) {
            instancesListener.onProductInstancesUpdate(layer, instances);
        }
    }

    public int getMapType() {
        return googleMap != null ? googleMap.getMapType() : GoogleMap.MAP_TYPE_NORMAL;
    }

    public void setMapType(final int type) {
        if (googleMap != null) {
            googleMap.setMapType(type);
        }
    }

    public CameraPosition getCameraPosition() {
        // Before the map is ready this reports latitude and longitude 0 at zoom 1.
        return googleMap != null ? googleMap.getCameraPosition() : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 1f);
    }

    public void moveCamera(final LatLng target, final float zoom) {
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        }
    }

    /** Minutes between refreshes of the layers' data; 0 stops refreshing. */
    public void setRefreshPeriod(final int minutes) {
        refreshPeriod = minutes;
        // Removing first keeps only one refresh chain; the first refresh comes one full period
        // later, e.g. after 10 minutes.
        handler.removeCallbacks(refreshRunnable);
        if (minutes > 0) {
            handler.postDelayed(refreshRunnable, minutes * 60000L);
        }
    }

    public int getRefreshPeriod() {
        return refreshPeriod;
    }

    void refreshLayers() {
        for (final Layer layer : getLayers()) {
            layer.refresh(new RefreshLayerCallback() {
                @Override
                public void onRefresh(final Layer refreshed, final Throwable error) {
                    // Only a successful refresh of an AnimationLayer is passed on, with the
                    // layer's current instances.
                    if (error == null && refreshed instanceof AnimationLayer) {
                        productInstancesUpdated(refreshed, ((AnimationLayer) refreshed).getProductInstances());
                    }
                }
            });
        }
    }

    public void setOnWeatherMapDelegate(final OnWeatherMapDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOnWeatherMapProductInstancesListener(final OnWeatherMapProductInstancesListener listener) {
        instancesListener = listener;
    }

    public void setOnWeatherMapLongClickListener(final OnWeatherMapLongClickListener listener) {
        longClickListener = listener;
    }

    // ---- Timeline

    private AnimationLayer timelineLayer() {
        // The first animated layer in HashMap order that has instances; its list sets the frame
        // count.
        for (Layer layer : getLayers()) {
            if (layer instanceof AnimationLayer && ((AnimationLayer) layer).isAnimated()
                    && !((AnimationLayer) layer).getProductInstances().isEmpty()) {
                return (AnimationLayer) layer;
            }
        }
        return null;
    }

    /** Plays the frames of the animated layers, oldest to newest, round and round. */
    public void startAnimation(final AnimationLoadingProgressListener progressListener) {
        AnimationLayer layer = timelineLayer();
        if (layer == null) {
            // With no playable layer, stopped is reported and nothing starts.
            notifyTimeline(TIMELINE_STOPPED, null, 0);
            return;
        }
        // The frames' tiles load as the map draws them: report them ready.
        if (progressListener != null) {
            progressListener.onProgressChanged(100);
        }
        animating = true;
        // frame -1 plus the immediate run starts play at frame 0; removing queued runs first keeps
        // two chains from ticking.
        frame = -1;
        handler.removeCallbacks(frameRunnable);
        frameRunnable.run();
    }

    public void stopAnimation() {
        animating = false;
        handler.removeCallbacks(frameRunnable);
        // Every FrameLayer goes back to its newest frame.
        for (Layer layer : getLayers()) {
            if (layer instanceof FrameLayer) {
                ((FrameLayer) layer).showFrame(-1);
            }
        }
        notifyTimeline(TIMELINE_STOPPED, null, 0);
    }

    public boolean isAnimating() {
        return animating;
    }

    void showFrame(final int index) {
        AnimationLayer layer = timelineLayer();
        if (layer == null) {
            // The timeline layer is gone, e.g. it was removed during play, so playback ends.
            stopAnimation();
            return;
        }
        List<ProductInstance> instances = layer.getProductInstances();
        // Wraps round: with 5 instances, index 5 becomes frame 0.
        frame = index % instances.size();
        // Radar instances come newest first: play them from the oldest.
        int position = layer.getType() == AnimationLayer.RADAR ? instances.size() - 1 - frame : frame;
        // With 5 radar instances, frame 0 shows index 4, the oldest, and frame 4 shows index 0;
        // every FrameLayer gets this same index.
        for (Layer l : getLayers()) {
            if (l instanceof FrameLayer) {
                ((FrameLayer) l).showFrame(position);
            }
        }
        // Progress is the share of frames played so far: frame 0 of 5 gives 20, and frame 4 gives
        // 100.
        notifyTimeline(TIMELINE_PLAYING, instances.get(position), (frame + 1) * 100 / instances.size());
    }

    private void notifyTimeline(final int state, final ProductInstance instance, final int progress) {
        if (delegate != null) {
            delegate.onTimelineStateChanged(state, instance, progress);
        }
    }

    /** A layer that can show one frame of the timeline (-1: its newest data, not animating). */
    public interface FrameLayer {
        /**
         * Called by the timeline with an instance index, and with -1 on stop.
         */
        void showFrame(int index);
    }

    // ---- Callout and legend

    void showCalloutView(final String title, final String subtitle, final Bitmap image, final View.OnClickListener onClick) {
        view.calloutView.show(title, subtitle, image, onClick);
    }

    void hideCalloutView() {
        if (view.calloutView != null) {
            view.calloutView.setVisibility(View.GONE);
        }
    }

    /** Loads the legend of the first animation layer and shows it below the map. */
    public void showLegendView() {
        view.legendViewPager.setVisibility(View.VISIBLE);
        for (Layer layer : getLayers()) {
            if (layer instanceof AnimationLayer) {
                ((AnimationLayer) layer).getLegend(new VelocityWeatherAPI.RequestProductLegendsCallback() {
                    @Override
                    public void onResponse(final List<Legend> legends, final Throwable throwable) {
                        // The legend arrives by callback; it is applied only if legends came back
                        // and the adapter exists.
                        if (legends != null && view.legendSlidePagerAdapter != null) {
                            view.legendSlidePagerAdapter.setLegends(legends);
                        }
                    }
                });
                // Only the first AnimationLayer found is asked.
                return;
            }
        }
    }

    public void hideLegendView() {
        view.legendViewPager.setVisibility(View.GONE);
    }

    public boolean isLegendViewVisible() {
        return view.legendViewPager != null && view.legendViewPager.getVisibility() == View.VISIBLE;
    }

    // ---- Host lifecycle

    public void onResume() {
        // The map view resumes before the layers; on pause it is also paused before them.
        view.onResume();
        for (Layer layer : getLayers()) {
            layer.onResume();
        }
    }

    public void onPause() {
        view.onPause();
        for (Layer layer : getLayers()) {
            layer.onPause();
        }
    }

    public void onDestroy() {
        // Clears both runnables and any other pending posts, so nothing fires after destruction.
        handler.removeCallbacksAndMessages(null);
        for (Layer layer : getLayers()) {
            // removeLayer unloads each layer and drops its marker entries before the view is
            // destroyed.
            removeLayer(layer);
        }
        view.onDestroy();
    }
}
