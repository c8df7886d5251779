/*
 * Drives a weather radar map screen: it picks which radar layer to show, asks the interactor for
 * overlay data, and sends the map location, overlays, legend, buttons and map settings to a weakly
 * held view. The interactor reports back through the Receiver callbacks on this class, which map
 * the data layer back to a screen layer before it reaches the view. Static layers are fetched as
 * tile sequences, while the animated radar layer needs the map's current bounds and is fetched as
 * a single image. Map type, opacity and the primary layer are read from and saved to
 * RadarSettings, so choices carry over between attaches.
 */
package com.obdaro.android.mln.app.presenter;

import android.support.annotation.FloatRange;

import com.obdaro.android.mln.app.interactor.WeatherRadarInteractor;
import com.obdaro.android.mln.app.radar.settings.MapType;
import com.obdaro.android.mln.app.radar.settings.RadarSettings;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayBounds;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.radar.service.RadarLayer;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

public class WeatherRadarPresenter implements WeatherRadarInteractor.Receiver {

    /**
     * Two-way map between screen layers and data layers, so callbacks can turn a RadarLayer back
     * into a Layer through inverse(). ANIMATED_RADAR has no entry, so get returns null for it and
     * it cannot be picked as a static layer.
     */
    private static final BiMap<Layer, RadarLayer> LAYER_TO_RADARLAYER_MAP =
        ImmutableBiMap.<Layer, RadarLayer>builder()
            .put(Layer.RADAR, RadarLayer.RADAR)
            .put(Layer.CLOUDS, RadarLayer.CLOUDS)
            .put(Layer.FEELS_LIKE, RadarLayer.FEELS_LIKE)
            .put(Layer.PRECIP, RadarLayer.PRECIP_24HR)
            .put(Layer.SATELLITE, RadarLayer.SAT)
            .put(Layer.SNOW, RadarLayer.SNOW_24HR)
            .put(Layer.TEMPERATURE, RadarLayer.TEMP)
            .put(Layer.WIND, RadarLayer.WINDSPEED)
            .put(Layer.UV, RadarLayer.UV)
            .put(Layer.DEWPOINT, RadarLayer.DEWPOINT)
            .build();

    private final WeatherRadarInteractor radarInteractor;
    private final RadarSettings radarSettings;

    private WeatherContentChannel channel;

    private WeakReference<View> view = new WeakReference<>(null);

    /**
     * For animated radar this is set to RADAR, which lets overlayImageAvailable tell whether an
     * image is still wanted.
     */
    private RadarLayer activeLayer;
    /**
     * Null until the first mapPositionChanged call; animated radar cannot be requested before
     * then.
     */
    private WeatherOverlayBounds currentBounds;

    public WeatherRadarPresenter(
        WeatherContentChannel channel,
        WeatherRadarInteractor radarInteractor,
        RadarSettings radarSettings
    ) {
        this.radarInteractor = radarInteractor;
        this.channel = channel;
        this.radarSettings = radarSettings;
    }

    /**
     * Applies the saved primary layer before configuring the map, so the overlay request has
     * already started when the map type and opacity are set.
     */
    public void attachView(View weatherView) {
        Preconditions.checkNotNull(weatherView, "Attempted to create presenter for null activity");
        this.view = new WeakReference<>(weatherView);
        setActiveLayer(getPrimaryLayer());
        weatherView.configureMap(radarSettings.getMapType(), radarSettings.getOpacity());
    }

    public void detachView() {
        this.view = new WeakReference<>(null);
    }

    /**
     * Compares by reference, so an equal but separate channel object still counts as a change.
     * When forceUpdate is true the location is sent again even for the same channel. Only the map
     * location is updated; the active layer is not fetched again.
     */
    public void changeChannel(WeatherContentChannel weather, Boolean forceUpdate) {
        Preconditions.checkNotNull(weather);
        if (forceUpdate || channel != weather) {
            channel = Preconditions.checkNotNull(weather);
            updateViewWithLocation();
        }
    }

    /**
     * Sends the location even if no view is attached, but only re-applies the layer and map
     * settings when one is.
     */
    public void mapFinishedInitialization() {
        updateViewWithLocation();
        final View view = this.view.get();
        if (view != null) {
            setActiveLayer(getPrimaryLayer());
            view.configureMap(radarSettings.getMapType(), radarSettings.getOpacity());
        }
    }

    /**
     * The list offered holds every Layer in declared order, including ANIMATED_RADAR. In animated
     * mode activeLayer is RADAR, so the current layer shown is RADAR.
     */
    public void changeLayerRequested() {
        Layer currentLayer = LAYER_TO_RADARLAYER_MAP.inverse().get(activeLayer);
        final View view = this.view.get();
        if (view != null) {
            view.showLayersForSelection(ImmutableList.copyOf(Layer.values()), currentLayer);
        }
    }

    /**
     * ANIMATED_RADAR with no known bounds only shows the start button and changes nothing else.
     * With bounds, it requests one image for the visible area and shows progress and a pause
     * button. Any other layer is saved as the primary layer code first, even when no view is
     * attached, but activeLayer is changed and the overlay fetched only while a view is present.
     * Only plain RADAR offers the animation start button; every other layer hides the action
     * button.
     */
    public void setActiveLayer(final Layer layer) {
        if (layer.equals(Layer.ANIMATED_RADAR)) {
            if (currentBounds == null) {
                final View view = this.view.get();
                if (view != null) {
                    view.showStartAnimatedRadarButton();
                }
                return;
            }
            activeLayer = RadarLayer.RADAR;
            radarInteractor.fetchAnimatedRadarOverlayImage(
                currentBounds.getMinLatitude(),
                currentBounds.getMaxLatitude(),
                currentBounds.getMinLongitude(),
                currentBounds.getMaxLongitude(),
                currentBounds.getViewportWidth(),
                currentBounds.getViewportHeight(),
                this
            );
            final View view = this.view.get();
            if (view != null) {
                view.showProgress();
                view.showPauseAnimatedRadarButton();
            }
        } else {
            radarSettings.setPrimaryLayerCode(layer.name());
            final RadarLayer radarLayer = LAYER_TO_RADARLAYER_MAP.get(layer);
            if (radarLayer != null) {
                final View view = this.view.get();
                if (view != null) {
                    view.hideProgress();
                    activeLayer = radarLayer;
                    radarInteractor.fetchOverlaySequence(activeLayer, this);
                    if (radarLayer.equals(RadarLayer.RADAR)) {
                        view.showStartAnimatedRadarButton();
                    } else {
                        view.hideActionButton();
                    }
                }
            }
        }
    }

    public void openMapSettings() {
        final View view = this.view.get();
        if (view != null) {
            view.openMapSettings(radarSettings.getMapType(), radarSettings.getOpacity());
        }
    }

    public void updateMapType(MapType mapType) {
        radarSettings.setMapType(mapType);
        final View view = this.view.get();
        if (view != null) {
            view.configureMap(mapType, radarSettings.getOpacity());
        }
    }

    /**
     * Opacity is expected between 0 and 1; it is saved before the view is redrawn with the new
     * value.
     */
    public void updateOpacity(@FloatRange(from = 0.0f, to = 1.0f) float opacity) {
        radarSettings.setOpacity(opacity);
        final View view = this.view.get();
        if (view != null) {
            view.configureMap(radarSettings.getMapType(), opacity);
        }
    }

    /**
     * Only stores the bounds; they are read the next time the animated radar layer is set.
     */
    public void mapPositionChanged(WeatherOverlayBounds currentDisplayBounds) {
        this.currentBounds = currentDisplayBounds;
    }

    /**
     * Tile overlays are tagged with the screen layer found through the inverse map, so the legend
     * matches the layer that was requested.
     */
    @Override
    public void overlaySequenceAvailable(RadarLayer layer, WeatherTileOverlay overlay) {
        final View view = this.view.get();
        if (view != null) {
            final Layer presenterLayer = LAYER_TO_RADARLAYER_MAP.inverse().get(layer);
            view.setOverlay(
                presenterLayer,
                overlay,
                radarSettings.getOpacity()
            );
            view.showLegend(presenterLayer);
        }
    }

    /**
     * The image is shown only while activeLayer is still RADAR, so an image that arrives after the
     * user has switched to another layer is dropped. The legend used is the one for RADAR.
     */
    @Override
    public void overlayImageAvailable(WeatherImageOverlay overlay) {
        final View view = this.view.get();
        if (view != null && RadarLayer.RADAR.equals(activeLayer)) {
            view.setOverlay(
                Layer.ANIMATED_RADAR,
                overlay,
                radarSettings.getOpacity()
            );
            view.showLegend(Layer.RADAR);
        }
    }

    @Override
    public void radarSequenceFailed(Throwable throwable) {
        final View view = this.view.get();
        if (view != null) {
            view.showError("Could not retrieve radar data");
        }
    }

    /**
     * Falls back to the first declared layer, RADAR, when no code is stored or the stored code is
     * not a Layer name. ANIMATED_RADAR is never stored, because setActiveLayer saves the code only
     * for static layers.
     */
    private Layer getPrimaryLayer() {
        Layer primary = null;
        String code = radarSettings.getPrimaryLayerCode();
        if (code != null) {
            try {
                primary = Layer.valueOf(code);
            } catch (IllegalArgumentException ignored) {
                // unknown stored code falls back to the first layer below
            }
        }

        if (primary == null) {
            primary = Layer.values()[0];
        }

        return primary;
    }

    private void updateViewWithLocation() {
        final View view = this.view.get();
        if (view != null) {
            final Double latitude = channel.getLatitude();
            final Double longitude = channel.getLongitude();
            view.setLocation(latitude, longitude);
        }
    }

    /**
     * Declaration order matters: the first constant is the default layer, and the selection list
     * uses this order.
     */
    public enum Layer {
        RADAR, CLOUDS, FEELS_LIKE, PRECIP, SATELLITE, SNOW, TEMPERATURE, WIND, UV, DEWPOINT, ANIMATED_RADAR
    }

    public interface View {
        void setLocation(Double latitude, Double longitude);

        void showLayersForSelection(List<Layer> layers, Layer currentLayer);

        /**
         * Used for tile sequences from static layers; the image overload is used for the single
         * animated radar image.
         */
        void setOverlay(Layer forLayer, WeatherTileOverlay overlay, float opacity);

        void setOverlay(Layer forLayer, WeatherImageOverlay overlay, float opacity);

        void showProgress();

        void hideProgress();

        void showError(String message);

        void hideError();

        void configureMap(MapType mapType, float opacity);

        void openMapSettings(MapType type, float opacity);

        void showStartAnimatedRadarButton();

        void showPauseAnimatedRadarButton();

        void hideActionButton();

        void showLegend(Layer layer);
    }
}
