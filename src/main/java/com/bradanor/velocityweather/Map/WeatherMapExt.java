/*
 * Keeps at most one layer per built-in Product in an EnumMap and at most one alert-polygon layer,
 * adding and removing them through the inherited addLayer and removeLayer. Shear markers are added
 * at once; the storm-report layer is reserved in the map first and added only after its reports
 * arrive. Tile products are plain TileProductLayer instances tracked only by the base class, and
 * setLayersOpacity reaches them through getLayersByType.
 */
package com.bradanor.velocityweather.Map;

import android.content.Context;

import com.bradanor.velocityweather.Core.LayerException;
import com.bradanor.velocityweather.Core.LocalStormReport;
import com.bradanor.velocityweather.Core.PolyAlert;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.LSR.LSRLayer;
import com.bradanor.velocityweather.Map.LSR.LSRLayerOptions;
import com.bradanor.velocityweather.Map.ShearMarkers.ShearMarkersLayer;
import com.bradanor.velocityweather.Map.ShearMarkers.ShearMarkersLayerOptions;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** A WeatherMap with the built-in products, tile products and the NWS alert polygons. */
public class WeatherMapExt extends WeatherMap {

    /** The built-in map products by their code. */
    public enum Product {
        SHEAR_MARKERS("shear_marker"),
        LOCAL_STORM_REPORTS("lsr");

        private final String code;

        Product(final String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * One layer per product; an entry can exist before its layer is added to the map.
     */
    private final Map<Product, Layer> products = new EnumMap<>(Product.class);
    private AlertPolygonsLayer alertPolygons;

    public WeatherMapExt(final WeatherMapView view, final Context context, final OnCreateWeatherMapListener listener) {
        super(view, context, listener);
    }

    public void addMapProduct(final Product product, final float zIndex) {
        // A product already present, even one still waiting for its reports, is ignored.
        if (products.containsKey(product)) {
            return;
        }
        if (product == Product.SHEAR_MARKERS) {
            Layer layer = new ShearMarkersLayer();
            products.put(product, layer);
            addLayer(layer, new ShearMarkersLayerOptions().zIndex(zIndex));
        } else {
            final LSRLayer layer = new LSRLayer();
            // Reserved before the request, so repeated calls while the request runs are ignored.
            products.put(product, layer);
            VelocityWeatherAPI.requestLocalStormReports(new VelocityWeatherAPI.RequestLocalStormReportsCallback() {
                @Override
                public void onResponse(final List<LocalStormReport> reports, final Throwable throwable) {
                    // Added only if this exact layer is still reserved; a removal, or a removal
                    // and re-add, during the request makes the response be dropped.
                    if (reports != null && products.get(Product.LOCAL_STORM_REPORTS) == layer) {
                        addLayer(layer, new LSRLayerOptions().localStormReports(reports).zIndex(zIndex));
                    } else if (products.get(Product.LOCAL_STORM_REPORTS) == layer) {
                        // Without reports the reservation is dropped, so the product can be
                        // requested again.
                        products.remove(Product.LOCAL_STORM_REPORTS);
                    }
                }
            });
        }
    }

    public void removeMapProduct(final Product product) {
        // Removing a storm-report layer whose reports have not arrived only clears the
        // reservation; removeLayer then finds nothing to unload.
        Layer layer = products.remove(product);
        if (layer != null) {
            removeLayer(layer);
        }
    }

    public void addTileProduct(final String code, final String config, final float opacity, final float timestep,
                               final boolean animated, final float zIndex) {
        // The z-index goes both to the layer, for its tile overlays, and to its options.
        addLayer(new TileProductLayer(code, config, opacity, timestep, animated, zIndex), new LayerOptions().zIndex(zIndex));
    }

    public void removeTileProduct(final TileProductLayer layer) {
        removeLayer(layer);
    }

    public void setLayersOpacity(final float opacity) {
        // Every TileProductLayer gets the same opacity and restyles the frame it shows.
        for (Layer layer : getLayersByType(TileProductLayer.class)) {
            ((TileProductLayer) layer).setOpacity(opacity);
        }
    }

    public void setNwsAlertPolygonsEnabled(final boolean enabled) {
        // Enabling twice or disabling twice does nothing; the layer is drawn at z-index 500.
        if (enabled && alertPolygons == null) {
            alertPolygons = new AlertPolygonsLayer();
            addLayer(alertPolygons, new LayerOptions().zIndex(500));
        } else if (!enabled && alertPolygons != null) {
            removeLayer(alertPolygons);
            alertPolygons = null;
        }
    }

    public boolean getNwsAlertPolygonsEnabled() {
        return alertPolygons != null;
    }

    /** The NWS alerts in force, drawn as polygons in their alert colour. */
    static final class AlertPolygonsLayer extends Layer {

        private final List<Polygon> polygons = new ArrayList<>();

        @Override
        protected void layerDidLoad(final LayerOptions options) {
            // The load-time refresh ignores its result.
            refresh(new RefreshLayerCallback() {
                @Override
                public void onRefresh(final Layer layer, final Throwable error) {
                }
            });
        }

        @Override
        protected void refresh(final RefreshLayerCallback callback) {
            VelocityWeatherAPI.requestPolyAlerts(new VelocityWeatherAPI.RequestPolyAlertsCallback() {
                @Override
                public void onResponse(final List<PolyAlert> alerts, final Throwable throwable) {
                    if (alerts != null) {
                        // Old polygons are removed only when a new list has arrived; on failure
                        // they stay.
                        clear();
                        for (PolyAlert alert : alerts) {
                            try {
                                // The fill keeps the alert colour's RGB with alpha 0x40, so
                                // 0xFFFF0000 becomes 0x40FF0000, about a quarter opaque; new
                                // polygons take the layer's current visibility.
                                polygons.add(addPolygon(new PolygonOptions().addAll(alert.points).strokeColor(alert.color)
                                        .fillColor((alert.color & 0x00FFFFFF) | 0x40000000).zIndex(getZIndex())
                                        .visible(isVisible())));
                            } catch (LayerException e) {
                                // Detached from the map: the remaining alerts are skipped, and
                                // those already drawn stay.
                                break;
                            }
                        }
                    }
                    // The request's throwable is passed on even when alerts came back.
                    callback.onRefresh(AlertPolygonsLayer.this, throwable);
                }
            });
        }

        @Override
        protected void setVisible(final boolean visible) {
            super.setVisible(visible);
            for (Polygon polygon : polygons) {
                // Existing polygons follow the flag; later ones read it through isVisible.
                polygon.setVisible(visible);
            }
        }

        @Override
        protected void layerDidUnload() {
            clear();
        }

        private void clear() {
            for (Polygon polygon : polygons) {
                polygon.remove();
            }
            polygons.clear();
        }
    }
}
