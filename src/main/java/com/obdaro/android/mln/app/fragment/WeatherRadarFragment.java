/*
 * Shows a weather radar on a Google MapView and acts as the passive view of WeatherRadarPresenter:
 * lifecycle, camera, touch, dialog and settings events go to the presenter, and the presenter
 * calls back through the View methods to move the camera, swap overlays, show legends, the
 * play/pause button, the progress bar and pickers. Each camera move becomes a WeatherOverlayBounds
 * of latitude/longitude limits plus viewport size in dp, passed to presenter.mapPositionChanged.
 * An overlay is either an animated GIF drawn in an ImageView above the map or a map tile overlay,
 * and switching to one hides or stops the other. Views are built in onCreateView, presenters in
 * onActivityCreated, and the map arrives asynchronously through getMapAsync in onStart, so
 * map-dependent code checks for null or for the initialized flag.
 */
package com.obdaro.android.mln.app.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.TransitionManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.interactor.ConditionsInteractor;
import com.obdaro.android.mln.app.interactor.WeatherRadarInteractor;
import com.obdaro.android.mln.app.presenter.WeatherRadarPresenter;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.android.mln.app.radar.conditions.GoogleMapMarkerManager;
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsView;
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsViewHolder;
import com.obdaro.android.mln.app.radar.conditions.WeatherConditionsPresenter;
import com.obdaro.android.mln.app.radar.settings.MapLayerPreferenceFragment;
import com.obdaro.android.mln.app.radar.settings.MapSettingsPreferenceFragment;
import com.obdaro.android.mln.app.radar.settings.MapType;
import com.obdaro.android.mln.app.radar.settings.RadarSettings;
import com.obdaro.android.mln.app.ui.radar.layers.TouchableFrameLayout;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayBounds;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayTileProvider;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.android.tools.view.ScaleVisibilityAnimator;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.radar.service.RadarService;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import timber.log.Timber;

/**
 * Besides the presenter view, this fragment receives map readiness and camera moves, raw touches
 * from the touchable frame, clicks from the conditions widget, and results from the layer and
 * map-settings bottom dialogs.
 */
public class WeatherRadarFragment extends Fragment
        implements WeatherRadarPresenter.View, OnMapReadyCallback, GoogleMap.OnCameraMoveListener,
        TouchableFrameLayout.TouchObserver, RadarConditionsView.ConditionsListener,
        MapLayerPreferenceFragment.OnLayerChangeListener, MapSettingsPreferenceFragment.OnMapSettingsChangedListener {
    /**
     * Tag for the layer picker dialog shown in the child fragment manager.
     */
    private static final String MAP_LAYER_PICKER_TAG = "TAG_MAP_LAYER_PICKER";
    /**
     * Tag for the map settings dialog shown in the child fragment manager.
     */
    private static final String MAP_SETTINGS_PICKER_TAG = "TAG_MAP_SETTINGS_PICKER";
    /**
     * Argument key for the channel id; when it is absent or empty the fragment shows the resolved
     * current weather channel and enables the conditions widget.
     */
    private static final String ARG_CHANNEL_ID = "WeatherForecastFragment.ARG_CHANNEL_ID";
    /**
     * Display names for the layers offered in the layer picker; showLayersForSelection reads the
     * inverse, so any layer missing here (such as ANIMATED_RADAR) never appears in the picker. A
     * BiMap builder throws if a name or layer is repeated.
     */
    private static final BiMap<String, WeatherRadarPresenter.Layer> LAYER_NAME_MAP =
            ImmutableBiMap.<String, WeatherRadarPresenter.Layer>builder()
                    .put("Radar", WeatherRadarPresenter.Layer.RADAR)
                    .put("Clouds", WeatherRadarPresenter.Layer.CLOUDS)
                    .put("Feels Like", WeatherRadarPresenter.Layer.FEELS_LIKE)
                    .put("Precipitation", WeatherRadarPresenter.Layer.PRECIP)
                    .put("Satellite", WeatherRadarPresenter.Layer.SATELLITE)
                    .put("Snow", WeatherRadarPresenter.Layer.SNOW)
                    .put("Temperature", WeatherRadarPresenter.Layer.TEMPERATURE)
                    .put("Wind Speed", WeatherRadarPresenter.Layer.WIND)
                    .put("UV", WeatherRadarPresenter.Layer.UV)
                    .put("Dew Point", WeatherRadarPresenter.Layer.DEWPOINT)
                    .build();
    /**
     * Legend image per layer; layers without an entry, such as CLOUDS, SATELLITE and
     * ANIMATED_RADAR, make showLegend hide the legend.
     */
    private static final BiMap<WeatherRadarPresenter.Layer, Integer> LAYER_TO_LEGEND_MAP =
            ImmutableBiMap.<WeatherRadarPresenter.Layer, Integer>builder()
                    .put(WeatherRadarPresenter.Layer.RADAR, R.drawable.legend_radar)
                    .put(WeatherRadarPresenter.Layer.FEELS_LIKE, R.drawable.legend_feelslike)
                    .put(WeatherRadarPresenter.Layer.PRECIP, R.drawable.legend_precipitation)
                    .put(WeatherRadarPresenter.Layer.SNOW, R.drawable.legend_snowfall)
                    .put(WeatherRadarPresenter.Layer.TEMPERATURE, R.drawable.legend_temp)
                    .put(WeatherRadarPresenter.Layer.WIND, R.drawable.legend_windspeed)
                    .put(WeatherRadarPresenter.Layer.UV, R.drawable.legend_uv)
                    .put(WeatherRadarPresenter.Layer.DEWPOINT, R.drawable.legend_dewpoint)
                    .build();

    /**
     * Forwarded every lifecycle call it needs (create, resume, pause, destroy, low memory, save
     * state) by the matching fragment callbacks.
     */
    private MapView mapView;
    private WeatherRadarPresenter presenter;
    /**
     * Only created when the fragment shows the current weather channel; every use checks for null.
     */
    @Nullable
    private WeatherConditionsPresenter conditionsPresenter;
    /**
     * Created in onCreateView, which runs before onActivityCreated uses it.
     */
    private RadarConditionsViewHolder conditionsView;
    /**
     * Last bounds computed in onCameraMove and sent to the presenter.
     */
    private WeatherOverlayBounds currentDisplayBounds;

    /**
     * Set after the one-time map setup in onMapReady, which can run again on each onStart; also
     * gates layout-driven bound updates.
     */
    private boolean mapInitialized = false;
    /**
     * Last dialog shown; a new layer or settings dialog is refused while this one is visible, so
     * the two pickers never stack.
     */
    @Nullable
    private DialogFragment pendingFragment = null;
    /**
     * Blocks repeat clicks from launching a second activity; cleared in onPause so clicks work
     * again after returning.
     */
    private boolean hasPendingActivityLaunch = false;
    private ViewGroup radarRootView;
    private ProgressBar progressBar;
    private ValueAnimator activeImageProgressAnimator;
    private ScaleVisibilityAnimator progressBarVisibilityAnimator;
    private FloatingActionButton actionButton;
    private TouchableFrameLayout touchableFrameLayout;
    private GoogleMap map;
    private TileOverlay activeTileOverlay;
    private WeatherRadarPresenter.Layer activeLayer;
    private GifImageView mapImageOverlay;
    private GifDrawable activeImageOverlay;
    /**
     * GIF playback length in milliseconds after the playback speed change, used as the progress
     * bar maximum and animator duration.
     */
    private int activeImageOverlayDuration;
    private ImageView legend;
    /**
     * Remembers that animated radar was showing when a drag began, so it can be restored on finger
     * up; null when no drag switch is in effect.
     */
    WeatherRadarPresenter.Layer preScrollLayer = null;

    /**
     * A null channel id leaves the arguments empty, so getString later yields null and the
     * fragment runs in current-channel mode.
     */
    public static WeatherRadarFragment newInstance(@Nullable String channelId) {
        WeatherRadarFragment fragment = new WeatherRadarFragment();
        Bundle args = new Bundle();
        if (null != channelId) {
            args.putString(ARG_CHANNEL_ID, channelId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the presenter stack here instead of in onCreateView because it needs the activity
     * context; conditionsView already exists by now. Throws IllegalStateException if the
     * configured radar provider is not the Wsi variant. The view is attached to the presenter
     * last, after the conditions widget is wired.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        setHasOptionsMenu(true);
        WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        OkNetwork okNetwork = MobileLocalNews.getNetworkService();
        RadarProvider radarProvider = weatherModule.getRadarProvider();

        Preconditions.checkState(radarProvider instanceof RadarProvider.Wsi,
                "Unable to run WSI Radar with a non-wsi radar provider");
        final RadarService radarService = ((RadarProvider.Wsi) radarProvider).getRadarService();
        WeatherRadarInteractor radarInteractor = new WeatherRadarInteractor.Impl(radarService, okNetwork);
        WeatherContentChannel channel = getChannelForRadar(weatherModule);

        presenter = new WeatherRadarPresenter(channel, radarInteractor, RadarSettings.Preferences.from(context));

        // A null and an empty id both count as the current channel.
        boolean isWeatherCurrentChannel = Strings.isNullOrEmpty(getArguments().getString(ARG_CHANNEL_ID));
        conditionsView.setShowing(isWeatherCurrentChannel);

        if (isWeatherCurrentChannel) {
            conditionsPresenter =
                    new WeatherConditionsPresenter(
                            new ConditionsInteractor.Impl(
                                    weatherModule.getDiscovery(),
                                    weatherModule.getService()
                            ),
                            weatherModule.getState()
                    );
            conditionsPresenter.attach(conditionsView);
        }

        presenter.attachView(this);
    }

    /**
     * Uses the cached channel for the given id when one is cached; an id that is set but not
     * cached falls back to resolving the channel from the weather state instead of throwing.
     */
    private WeatherContentChannel getChannelForRadar(WeatherModule weatherModule) {
        WeatherContentChannel channel;
        String channelId = getArguments().getString(ARG_CHANNEL_ID);
        if (!Strings.isNullOrEmpty(channelId) && weatherModule.getManager().isChannelCached(channelId)) {
            ChannelManager<WeatherContentChannel> manager = weatherModule.getManager();
            Preconditions.checkNotNull(channelId, "Cannot start radar for null channel");
            Preconditions.checkState(manager.isChannelCached(channelId),
                    "Cannot create radar for non cached channel, use active constructor");
            channel = manager.getChannel(channelId);
        } else {
            channel = WeatherUtils.resolveWeatherContentChannel(weatherModule.getState(), weatherModule.getManager());
        }
        return channel;
    }

    /**
     * Null checks cover a detach that happens before onActivityCreated created the presenters.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            presenter.detachView();
        }
        if (conditionsPresenter != null) {
            conditionsPresenter.detach();
        }
    }

    /**
     * The map's state goes into its own bundle, seeded with a copy of outState, and is nested
     * under "mapViewSaveState"; onCreateView reads it back for mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the layout, tints the progress bar and buttons with the app theme, builds the
     * conditions view holder with a marker manager for the map, and hooks touch and layout
     * observers before starting the MapView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        radarRootView = (ViewGroup) inflater.inflate(R.layout.fragment_weather_radar, container, false);

        touchableFrameLayout = (TouchableFrameLayout) radarRootView.findViewById(R.id.touchableFrame);
        mapImageOverlay = (GifImageView) radarRootView.findViewById(R.id.map_overlay);
        mapView = (MapView) radarRootView.findViewById(R.id.mapview);
        progressBar = (ProgressBar) radarRootView.findViewById(R.id.animation_progress);
        AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
        tinter.tintDrawable(progressBar.getProgressDrawable());
        progressBarVisibilityAnimator = new ScaleVisibilityAnimator(progressBar);
        legend = (ImageView) radarRootView.findViewById(R.id.legend);

        actionButton = (FloatingActionButton) radarRootView.findViewById(R.id.action_button);
        actionButton.setColorFilter(tinter.tintFilter());
        actionButton.setRippleColor(tinter.getColor());

        FloatingActionButton changeWeatherLayerButton = (FloatingActionButton) radarRootView.findViewById(R.id.layer_button);
        changeWeatherLayerButton.setColorFilter(tinter.tintFilter());
        changeWeatherLayerButton.setRippleColor(tinter.getColor());
        // The layer button only asks the presenter; the presenter decides what to show and calls
        // showLayersForSelection.
        changeWeatherLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != presenter) {
                    presenter.changeLayerRequested();
                }
            }
        });

        GoogleMapMarkerManager mapMarker = new GoogleMapMarkerManager(mapView);
        RadarConditionsView conditionsViewGroup = (RadarConditionsView) radarRootView.findViewById(R.id.conditions_widget);
        conditionsView = new RadarConditionsViewHolder(conditionsViewGroup, mapMarker);
        conditionsView.setListener(this);

        touchableFrameLayout.setObserver(this);
        // A viewport resize changes the visible region without a camera move, so bounds are
        // recomputed here; this is skipped until the map is ready because onCameraMove reads the
        // map.
        touchableFrameLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                Timber.d("onLayoutChange");
                if (mapInitialized && null != map) {
                    Timber.d("onLayoutChange converted to onCameraChange");
                    onCameraMove();
                }
            }
        });

        // Without saved state the MapView is created fresh with a null bundle.
        Bundle mapViewSaveState = null != savedInstanceState ? savedInstanceState.getBundle("mapViewSaveState") : null;
        mapView.onCreate(mapViewSaveState);
        return radarRootView;
    }

    /**
     * Requests the map on every start; onMapReady then refreshes the bounds each time while doing
     * its setup only once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (null != mapView) {
            mapView.getMapAsync(this);
        }
    }

    /**
     * Re-resolves the channel on each resume so a change of current location made elsewhere is
     * picked up; it passes false here, while onActivityResult passes true after an explicit
     * channel pick.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
            if (null != presenter) {
                WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
                WeatherContentChannel channel = getChannelForRadar(weatherModule);
                presenter.changeChannel(channel, false);
            }
        }
    }

    /**
     * Clearing the launch flag here lets the user open the conditions or location screens again
     * after coming back.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (null != mapView) {
            mapView.onPause();
        }
        hasPendingActivityLaunch = false;
    }

    /**
     * Drops the long-click listener and cancels the progress animator so neither keeps calling
     * into this fragment's views after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mapView) {
            mapView.onDestroy();
        }
        if (null != map) {
            map.setOnMapLongClickListener(null);
        }
        if (null != activeImageProgressAnimator) {
            activeImageProgressAnimator.cancel();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mapView) {
            mapView.onLowMemory();
        }
    }

    /**
     * Adds a single always-visible settings action tinted to the app theme; nothing is added while
     * the fragment has no activity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Context context = getActivity();
        if (null != context) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_menu_settings);
            drawable.setColorFilter(MobileLocalNews.getAppThemeTinter().invertibleColorFilter());
            menu
                    .add(0, R.id.weather_radar_settings, 0, R.string.weather_fragment_radar_settings)
                    .setIcon(drawable)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * The settings action goes through the presenter, which answers by calling openMapSettings
     * with the current map type and opacity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.weather_radar_settings) {
            handled = true;
            presenter.openMapSettings();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Turns off compass, rotate, tilt, zoom controls and location UI once, registers the camera
     * and long-click listeners, and tells the presenter the map is ready; every call, including
     * repeats after onStart, ends by pushing fresh bounds.
     */
    @Override
    public void onMapReady(GoogleMap preparedMap) {
        map = preparedMap;
        if (!mapInitialized) {
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);

            map.setOnCameraMoveListener(this);
            // Disabling the location layer can throw SecurityException; it is logged and the setup
            // continues.
            try {
                map.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                Timber.w("Attempting to disable location in MapView requested location permission");
            }
            map.getUiSettings().setMyLocationButtonEnabled(false);

            if (null != presenter) {
                presenter.mapFinishedInitialization();
            }

            // Long press only does something in current-channel mode: it vibrates and moves the
            // conditions location to the pressed point.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    if (null != conditionsPresenter) {
                        mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        conditionsPresenter.setLocation(latLng, true);
                    }
                }
            });

            mapInitialized = true;
        }
        onCameraMove();
    }

    /**
     * The GIF overlay sits in a separate ImageView above the map, so while the user drags it is
     * swapped for the plain RADAR tile layer, and on finger up the animated layer is requested
     * again.
     */
    @Override
    public void observedTouchEvent(MotionEvent event) {
        if (event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Only the first move of a drag switches layers; preScrollLayer stays set
                    // until the finger lifts.
                    if (preScrollLayer == null && WeatherRadarPresenter.Layer.ANIMATED_RADAR.equals(activeLayer)) {
                        Timber.d("Quick switch from animated to regular radar");
                        preScrollLayer = WeatherRadarPresenter.Layer.ANIMATED_RADAR;
                        presenter.setActiveLayer(WeatherRadarPresenter.Layer.RADAR);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (WeatherRadarPresenter.Layer.RADAR.equals(activeLayer) && preScrollLayer != null) {
                        Timber.d("Quick switch from radar back to animated radar");
                        preScrollLayer = null;
                        // Bounds are refreshed before asking for animated radar so the presenter
                        // works with the final map position.
                        onCameraMove();
                        presenter.setActiveLayer(WeatherRadarPresenter.Layer.ANIMATED_RADAR);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needs the resources of an attached fragment, so camera events that arrive while detached are
     * dropped. Bounds come from the projection's visible region, and the viewport size comes from
     * the screen points of its corners converted to dp.
     */
    @Override
    public void onCameraMove() {
        if (null == getActivity()) {
            Timber.d("ignoring onCameraChange that occurred while we were detached");
        } else {
            final CameraPosition cameraPosition = map.getCameraPosition();
            Projection projection = map.getProjection();
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
            Point upperRight = projection.toScreenLocation(bounds.northeast);
            Point lowerLeft = projection.toScreenLocation(bounds.southwest);

            float density = getResources().getDisplayMetrics().density;

            // The southwest corner maps to the bottom-left pixel, so its y is the viewport height
            // and the northeast corner's x is its width; for example 1080 by 1920 pixels at
            // density 3.0 gives a width of 360 and a height of 640.
            int height = Math.round(Math.abs(lowerLeft.y) / density);
            int width = Math.round(Math.abs(upperRight.x) / density);

            Timber.d("onCameraChange %s", cameraPosition.target);

            currentDisplayBounds = WeatherOverlayBounds.builder()
                    .minLatitude(bounds.southwest.latitude)
                    .minLongitude(bounds.southwest.longitude)
                    .maxLatitude(bounds.northeast.latitude)
                    .maxLongitude(bounds.northeast.longitude)
                    .viewportHeight(height)
                    .viewportWidth(width)
                    .build();

            presenter.mapPositionChanged(currentDisplayBounds);
        }

    }

    /**
     * Only works in current-channel mode and only once until onPause clears the launch flag.
     */
    @Override
    public void onConditionsClick() {
        if (!hasPendingActivityLaunch && conditionsPresenter != null) {
            hasPendingActivityLaunch = true;
            conditionsPresenter.openCurrentConditions();
        }
    }

    /**
     * Opens channel selection with request code 1, which onActivityResult matches; a second click
     * before onPause is ignored.
     */
    @Override
    public void onSelectLocationClick() {
        if (!hasPendingActivityLaunch) {
            Context context = getActivity();
            if (null != context) {
                hasPendingActivityLaunch = true;
                Intent intent = ChannelSelectionActivity.newIntent(context);
                startActivityForResult(intent, 1);
            }
        } else {
            Timber.i("ignoring onSelectLocationClick because an activity launch is already in progress");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The channel picker reports a selection through a resource id used as its result code;
        // the channel is then re-resolved and the presenter is told to change it with true.
        if (1 == requestCode && R.id.channel_selection_activity_channel_selected == resultCode) {
            Timber.i("looks like a channel was selected, forcing update");
            WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
            WeatherContentChannel channel = getChannelForRadar(weatherModule);
            presenter.changeChannel(channel, true);
        }
    }

    /**
     * The picker's layer code is the enum name set in showLayersForSelection, so valueOf maps it
     * back; a code that is not an enum name would throw IllegalArgumentException.
     */
    @Override
    public void onPrimaryLayerChanged(@NotNull MapLayerPreferenceFragment preferenceFragment, @NotNull MapLayerPreferenceFragment.Layer selectedPrimary) {
        presenter.setActiveLayer(WeatherRadarPresenter.Layer.valueOf(selectedPrimary.getCode()));
    }

    /**
     * The picker is built with primary layers only, so a secondary-layer callback is treated as an
     * illegal state.
     */
    @Override
    public void onSecondaryLayerChanged(@NotNull MapLayerPreferenceFragment preferenceFragment, @NotNull Set<MapLayerPreferenceFragment.SelectableLayer> set) {
        throw new IllegalStateException("No secondary layers should exist for Radar");
    }

    /**
     * Map type and opacity changes go to the presenter rather than straight to the map.
     */
    @Override
    public void onMapTypeChanged(@NotNull MapSettingsPreferenceFragment fragment, @NotNull MapType mapType) {
        presenter.updateMapType(mapType);
    }

    @Override
    public void onOpacityChanged(@NotNull MapSettingsPreferenceFragment fragment, float newOpacity) {
        presenter.updateOpacity(newOpacity);
    }

    // =================================
    // The following methods are called through the presenter
    // =================================
    @Override
    public void setLocation(Double latitude, Double longitude) {
        // Centers the map at zoom level 7 when the map exists, and moves the conditions location
        // without the flag a long press passes. Both arguments are unboxed, so null coordinates
        // throw NullPointerException.
        if (null != map) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 7f);
            map.moveCamera(cameraUpdate);
        }
        if (null != conditionsPresenter) {
            conditionsPresenter.setLocation(new LatLng(latitude, longitude), false);
        }
    }

    /**
     * Builds picker entries only for candidates that have a display name, each entry carrying the
     * layer's enum name as its code, and preselects the current layer.
     */
    @Override
    public void showLayersForSelection(List<WeatherRadarPresenter.Layer> candidates, WeatherRadarPresenter.Layer currentActiveLayer) {
        if (pendingFragment == null || !pendingFragment.isVisible()) {
            BiMap<WeatherRadarPresenter.Layer, String> inverseLayerNameMap = LAYER_NAME_MAP.inverse();
            ImmutableList.Builder<MapLayerPreferenceFragment.Layer> builder = ImmutableList.builder();
            for (WeatherRadarPresenter.Layer candidate : candidates) {
                String layerName = inverseLayerNameMap.get(candidate);
                if (!Strings.isNullOrEmpty(layerName)) {
                    builder.add(new MapLayerPreferenceFragment.Layer(layerName, candidate.name()));
                }
            }
            ImmutableList<MapLayerPreferenceFragment.Layer> possibleLayers = builder.build();

            // If the current layer is not in the list, -1 is clamped to 0 and the first entry is
            // preselected; with candidates RADAR, CLOUDS and ANIMATED_RADAR and current CLOUDS,
            // the list is Radar, Clouds and index 1 is chosen.
            int defaultLayer = -1;
            for (int i = 0, I = possibleLayers.size(); i < I; i++) {
                if (possibleLayers.get(i).getCode().equals(currentActiveLayer.name())) {
                    defaultLayer = i;
                    break;
                }
            }
            defaultLayer = Math.max(0, defaultLayer);

            // The dialog height comes from a dimension resource in pixels, truncated to int.
            int height = (int) getActivity().getResources().getDimension(R.dimen.map_layer_selector_height);
            MapLayerPreferenceFragment.Builder pickerBuilder = MapLayerPreferenceFragment.bottomDialogBuilder(defaultLayer, possibleLayers);
            pickerBuilder.setHeightPx(height);
            pendingFragment = pickerBuilder.build();
            pendingFragment.show(getChildFragmentManager(), MAP_LAYER_PICKER_TAG);
        } else {
            Timber.i("Ignoring showLayersForSelection while there is already a dialog on screen");
        }
    }

    /**
     * Shows an animated GIF over the map: the tile overlay is only hidden, not removed, so it can
     * be reshown later, and the GIF plays at a third of its speed with a looping progress
     * animation tracking it.
     */
    @Override
    public void setOverlay(WeatherRadarPresenter.Layer layer, WeatherImageOverlay imageOverlay, float opacity) {
        if (null != activeTileOverlay) {
            activeTileOverlay.setVisible(false);
        }
        try {
            activeImageOverlay = new GifDrawable(imageOverlay.getImageData());
            // Playback at 0.33 speed stretches the real duration, so getDuration is divided by
            // 0.33; a 3000 ms GIF gives round(3000 / 0.33) = 9091 ms.
            activeImageOverlay.setSpeed(0.33f);
            // Opacity in 0 to 1 becomes a 0 to 255 alpha; 0.5 gives 127 after the int cast.
            activeImageOverlay.setAlpha((int) (255 * opacity));
            mapImageOverlay.setImageDrawable(activeImageOverlay);
            activeImageOverlayDuration = Math.round(activeImageOverlay.getDuration() / 0.33f);
            progressBar.setMax(activeImageOverlayDuration);
            progressBar.setSecondaryProgress(activeImageOverlayDuration);
            // Any previous animator is cancelled first so two animators never drive the same
            // progress bar.
            if (null != activeImageProgressAnimator) {
                activeImageProgressAnimator.cancel();
            }
            // The animated value counts milliseconds from 0 to the stretched duration and restarts
            // forever, since a repeat count of -1 is infinite; the decelerate interpolator makes
            // the bar move faster at the start of each loop.
            activeImageProgressAnimator = ValueAnimator.ofInt(0, activeImageOverlayDuration);
            activeImageProgressAnimator.setDuration(activeImageOverlayDuration);
            activeImageProgressAnimator.setRepeatCount(-1);
            activeImageProgressAnimator.setRepeatMode(ValueAnimator.RESTART);
            activeImageProgressAnimator.setInterpolator(new DecelerateInterpolator(2));
            activeImageProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progressBar.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            activeImageProgressAnimator.start();
            activeImageOverlay.start();
            // activeLayer changes only on success; on IOException it keeps its old value and the
            // hidden tile overlay is shown again.
            activeLayer = layer;
        } catch (IOException e) {
            Timber.e(e, "Error playing gif");
            if (null != activeTileOverlay) {
                activeTileOverlay.setVisible(true);
            }
        }
    }

    @Override
    public void setOverlay(WeatherRadarPresenter.Layer layer, WeatherTileOverlay tileOverlay, float opacity) {
        if (null != activeImageOverlay) {
            if (null != activeImageProgressAnimator) {
                // end() rather than cancel() jumps the animator to its final value before
                // stopping.
                activeImageProgressAnimator.end();
            }
            activeImageOverlay.stop();
            activeImageOverlay.setVisible(false, true);
            activeImageOverlay.setAlpha(0);
        }
        // Coming back from animated radar to RADAR, as the drag quick switch does, reuses the
        // hidden tile overlay instead of reloading tiles; the same happens when the requested
        // layer is already the active one.
        if (WeatherRadarPresenter.Layer.ANIMATED_RADAR.equals(activeLayer)
                && WeatherRadarPresenter.Layer.RADAR.equals(layer)
                && null != activeTileOverlay) {
            Timber.d("Unhiding layer");
            activeTileOverlay.setVisible(true);
        } else if (layer.equals(activeLayer) && null != activeTileOverlay) {
            Timber.d("Unhiding layer");
            activeTileOverlay.setVisible(true);
        } else {
            // Any other layer change removes the old tile overlay from the map and adds a new one
            // built from the given tiles and opacity.
            if (null != activeTileOverlay) {
                Timber.d("Removing layer");
                activeTileOverlay.remove();
            }
            activeTileOverlay = attachWeatherOverlay(map, tileOverlay, opacity);
        }
        activeLayer = layer;
    }

    /**
     * Shows the legend image for the layer, or hides the legend when the layer has no entry in
     * LAYER_TO_LEGEND_MAP.
     */
    @Override
    public void showLegend(WeatherRadarPresenter.Layer layer) {
        Integer resource = LAYER_TO_LEGEND_MAP.get(layer);
        if (null != resource) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), resource, getActivity().getTheme());
            legend.setVisibility(View.VISIBLE);
            legend.setImageDrawable(drawable);
        } else {
            legend.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(String errText) {

    }

    @Override
    public void hideError() {

    }

    /**
     * The click listener removes itself on the first tap so repeated taps cannot request the layer
     * twice before the presenter swaps the button; the transition animates the button appearing.
     */
    @Override
    public void showStartAnimatedRadarButton() {
        TransitionManager.beginDelayedTransition(radarRootView);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_radar_play));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == actionButton) {
                    actionButton.setOnClickListener(null);
                }
                presenter.setActiveLayer(WeatherRadarPresenter.Layer.ANIMATED_RADAR);
            }
        });
    }

    /**
     * Same self-removing listener as the play button, but it requests the static RADAR layer and
     * shows without a transition.
     */
    @Override
    public void showPauseAnimatedRadarButton() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_radar_pause));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == actionButton) {
                    actionButton.setOnClickListener(null);
                }
                presenter.setActiveLayer(WeatherRadarPresenter.Layer.RADAR);
            }
        });
    }

    /**
     * The icon is reset to play so the next time the button appears it starts from that state.
     */
    @Override
    public void hideActionButton() {
        TransitionManager.beginDelayedTransition(radarRootView);
        actionButton.setVisibility(View.GONE);
        actionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_radar_play));
    }

    /**
     * Shares pendingFragment with the layer picker, so neither dialog opens while the other is
     * visible.
     */
    @Override
    public void openMapSettings(MapType currentMapType, float opacity) {
        if (pendingFragment == null || !pendingFragment.isVisible()) {
            pendingFragment = MapSettingsPreferenceFragment.bottomDialog(currentMapType, opacity).build();
            pendingFragment.show(getChildFragmentManager(), MAP_SETTINGS_PICKER_TAG);
        } else {
            Timber.i("Ignoring openMapSettings request while a dialog is already on screen");
        }
    }

    /**
     * Maps the app's MapType to GoogleMap constants; the type is skipped while the map is null,
     * but opacity is still applied. Opacity 0.7 gives a GIF alpha of 178 (255 times 0.7,
     * truncated) and a tile transparency of 0.3.
     */
    @Override
    public void configureMap(MapType mapType, float opacity) {
        if (null != map) {
            switch (mapType) {
                case HYBRID:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case SATELLITE:
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case STANDARD:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                default:
                    break;
            }
        }
        // Only a visible GIF gets the new alpha; a GIF hidden by a tile overlay keeps its zero
        // alpha.
        if (null != activeImageOverlay && activeImageOverlay.isVisible()) {
            activeImageOverlay.setAlpha((int) (255 * opacity));
        }
        if (null != activeTileOverlay) {
            activeTileOverlay.setTransparency(1f - opacity);
        }
    }

    @Override
    public void hideProgress() {
        progressBarVisibilityAnimator.setVisibility(View.GONE);
    }

    /**
     * Progress is reset to 0 before the bar scales back into view.
     */
    @Override
    public void showProgress() {
        progressBar.setProgress(0);
        progressBarVisibilityAnimator.setVisibility(View.VISIBLE);
    }
    // =================================

    private TileOverlay attachWeatherOverlay(GoogleMap map, WeatherTileOverlay weatherImageOverlay, float opacity) {
        // Wraps the weather tiles in a tile provider and adds them fading in, with transparency 1
        // minus opacity and z-index 1, which draws them above overlays left at the default z-index
        // of 0. The returned handle is kept as activeTileOverlay so it can later be hidden,
        // reshown, made more transparent or removed.
        TileProvider weatherOverlayTileProvider = new WeatherOverlayTileProvider(getActivity(), weatherImageOverlay);
        TileOverlayOptions opts = new TileOverlayOptions()
                .fadeIn(true)
                .tileProvider(weatherOverlayTileProvider)
                .visible(true)
                .transparency(1 - opacity)
                .zIndex(1f)
        ;
        return map.addTileOverlay(opts);
    }

}
