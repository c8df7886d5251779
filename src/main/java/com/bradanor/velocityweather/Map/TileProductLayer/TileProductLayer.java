/*
 * On load it fetches the instance list, records each instance's first valid time in a list
 * parallel to productInstances, and then shows frame -1, the newest. Overlays are created lazily,
 * one per instance index; showing a frame gives that overlay transparency 1 - opacity and makes
 * every other overlay fully transparent. The shown index lets opacity and visibility changes
 * reapply this. clearOverlays removes all overlays whenever the instance list is replaced or the
 * layer unloads.
 */
package com.bradanor.velocityweather.Map.TileProductLayer;

import com.bradanor.velocityweather.Core.ProductInstance;
import com.bradanor.velocityweather.Core.RequestGraphicalProduct;
import com.bradanor.velocityweather.Core.RequestTextProduct;
import com.bradanor.velocityweather.Map.AnimationLayer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.RefreshLayerCallback;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An image product of the API drawn as map tiles. Its instances come from
 * {@code meta/tiles/product-instances/CODE/CONFIG} ({@code [{"time": ..}, ..]}, newest first); a
 * forecast product's instances carry {@code "valid_times"} and it shows the first valid time.
 * While the timeline plays it keeps one overlay per instance and shows one at a time.
 */
public class TileProductLayer extends AnimationLayer implements WeatherMap.FrameLayer {

    private final float zIndex;
    private float opacity;
    /**
     * Parallel to productInstances by index; null where an instance has no valid_times.
     */
    private final List<String> validTimes = new ArrayList<>();
    /**
     * Parallel to productInstances once padded; null marks a frame whose overlay has not been
     * created.
     */
    private final List<TileOverlay> overlays = new ArrayList<>();
    /**
     * Index of the frame last shown, or -1 when none is.
     */
    private int shown = -1;

    public TileProductLayer(final String productCode, final String productConfig, final float opacity,
                            final float timestep, final boolean animated, final float zIndex) {
        this.productCode = productCode;
        this.productName = productCode;
        this.productConfig = productConfig;
        this.opacity = opacity;
        this.timestep = timestep;
        this.animated = animated;
        this.zIndex = zIndex;
    }

    @Override
    protected void layerDidLoad(final LayerOptions options) {
        refresh(new RefreshLayerCallback() {
            @Override
            public void onRefresh(final com.bradanor.velocityweather.Map.Layer layer, final Throwable error) {
                // Runs whether or not the refresh failed; showFrame does nothing when there are no
                // instances.
                showFrame(-1);
            }
        });
    }

    @Override
    protected void layerDidUnload() {
        clearOverlays();
    }

    @Override
    protected void refresh(final RefreshLayerCallback callback) {
        new RequestTextProduct(String.format(Locale.US, "meta/tiles/product-instances/%s/%s", productCode, productConfig), null)
                .requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                    @Override
                    public void onResponse(final String result, final Throwable throwable) {
                        Throwable error = throwable;
                        // A JSON error takes the place of the missing throwable, so the callback
                        // gets the request's error, a parse error, or null.
                        if (result != null && throwable == null) {
                            try {
                                parseInstances(new JSONArray(result));
                            } catch (JSONException e) {
                                error = e;
                            }
                        }
                        callback.onRefresh(TileProductLayer.this, error);
                    }
                });
    }

    private void parseInstances(final JSONArray array) throws JSONException {
        List<ProductInstance> instances = new ArrayList<>();
        validTimes.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            instances.add(new ProductInstance(object.getString("time")));
            JSONArray valid = object.optJSONArray("valid_times");
            validTimes.add(valid != null && valid.length() > 0 ? valid.getString(0) : null);
        }
        // The type is FORECAST when the first instance has a valid time, and RADAR otherwise,
        // including for an empty list.
        setType(!validTimes.isEmpty() && validTimes.get(0) != null ? FORECAST : RADAR);
        // productInstances is replaced only after the whole array has parsed; a JSONException
        // above leaves the previous list in place.
        productInstances = instances;
        clearOverlays();
        if (!instances.isEmpty()) {
            // Radar instances come newest first, so index 0 is used; otherwise the last index,
            // e.g. 3 of 4 instances.
            int newest = getType() == RADAR ? 0 : instances.size() - 1;
            requestProduct = product(newest);
        }
    }

    private RequestGraphicalProduct product(final int index) {
        return new RequestGraphicalProduct(productCode, productConfig, productInstances.get(index).time, validTimes.get(index));
    }

    /** Shows the overlay of one instance, or of the newest for -1. */
    @Override
    public void showFrame(final int index) {
        if (getWeatherMap() == null || productInstances.isEmpty()) {
            return;
        }
        // -1 resolves to the index of getNewestProductInstance within productInstances.
        int frame = index >= 0 ? index : productInstances.indexOf(getNewestProductInstance());
        // Pads with nulls so that any instance index can be read or set.
        while (overlays.size() < productInstances.size()) {
            overlays.add(null);
        }
        if (overlays.get(frame) == null) {
            final RequestGraphicalProduct product = product(frame);
            try {
                // The overlay is added fully transparent, and only the loop below reveals it.
                overlays.set(frame, addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new UrlTileProvider(256, 256) {
                            @Override
                            public URL getTileUrl(final int x, final int y, final int zoom) {
                                try {
                                    String url = product.getTileUrl(x, y, zoom);
                                    return url != null ? new URL(url) : null;
                                } catch (MalformedURLException e) {
                                    return null;
                                }
                            }
                        })
                        .zIndex(zIndex)
                        .transparency(1f)));
            } catch (com.bradanor.velocityweather.Core.LayerException e) {
                // Not on a loaded map: shown and the overlays stay as they were.
                return;
            }
        }
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i) != null) {
                // With opacity 0.7 the shown frame gets transparency 0.3; a hidden layer or any
                // other frame gets 1, fully transparent.
                overlays.get(i).setTransparency(i == frame && isVisible() ? 1f - opacity : 1f);
            }
        }
        shown = frame;
        // requestProduct follows the frame on screen.
        requestProduct = product(frame);
    }

    public void setOpacity(final float opacity) {
        this.opacity = opacity;
        // Before any frame is shown there is nothing to restyle.
        if (shown >= 0) {
            showFrame(shown);
        }
    }

    @Override
    protected void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (shown >= 0) {
            showFrame(shown);
        }
    }

    private void clearOverlays() {
        for (TileOverlay overlay : overlays) {
            if (overlay != null) {
                overlay.remove();
            }
        }
        // Emptying the list also drops the null padding, so showFrame pads again next time.
        overlays.clear();
        shown = -1;
    }
}
