/*
 * Drives WeatherMapExt under Robolectric against a StandInServer serving stubs/data. setUp builds
 * the map on a fresh WeatherMapView and records every timeline state change as a pair of state and
 * progress. refreshedTileLayer adds one tile product, refreshes the layers and runs the main
 * looper until the product instances listener answers. The tests then build on that layer: they
 * ask it for a point query, play and stop the animation, and show and hide the legend before
 * removing the layer.
 */
package com.bradanor.velocityweather.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.PointQuery.NumericPointQuery;
import com.bradanor.velocityweather.Core.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.ProductInstance;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** The map never loads under Robolectric (getMapAsync never calls back): layers are driven up to the map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeatherMapExtTest {

    private static final String CODE = "C39-0x0302-0";
    private static final String CONFIG = "Standard-Mercator";

    private StandInServer server;
    private WeatherMapExt map;
    /**
     * Each entry is {state, progress}, kept in call order. Tests read entries by index, so entry 0
     * is the first timeline change after the map is built.
     */
    private final List<int[]> timeline = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        // The key and secret are set on the shared APIClient before any layer makes a request.
        APIClient.getInstance().setKeyAndSecret("standin-key", "standin-secret");
        WeatherMapView view = new WeatherMapView(RuntimeEnvironment.getApplication());
        map = new WeatherMapExt(view, view.getContext(), new WeatherMap.OnCreateWeatherMapListener() {
            @Override
            public void onWeatherMapReady() {
            }

            @Override
            public void onWeatherMapLoaded(final Throwable throwable) {
            }
        });
        map.setOnWeatherMapDelegate(new WeatherMap.OnWeatherMapDelegate() {
            @Override
            public void onTimelineStateChanged(final int state, final ProductInstance instance, final int progress) {
                timeline.add(new int[]{state, progress});
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 1000 times. Each round idles the main looper so work queued there runs, then
     * sleeps 10 ms so work on other threads can finish. If the value is still null after that, the
     * test fails with "answered".
     */
    private static void await(final AtomicReference<?> value) throws InterruptedException {
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("answered", value.get());
    }

    private TileProductLayer refreshedTileLayer() throws InterruptedException {
        map.addTileProduct(CODE, CONFIG, 0.7f, 300, true, 1f);
        // The map is new for each test, so the layer just added is the only TileProductLayer at
        // index 0.
        TileProductLayer layer = (TileProductLayer) map.getLayersByType(TileProductLayer.class).get(0);
        final AtomicReference<List<ProductInstance>> instances = new AtomicReference<>();
        // The listener is set before refreshLayers, so the update that the refresh triggers
        // reaches it.
        map.setOnWeatherMapProductInstancesListener(new WeatherMap.OnWeatherMapProductInstancesListener() {
            @Override
            public void onProductInstancesUpdate(final Layer updated, final List<ProductInstance> productInstances) {
                instances.set(productInstances);
            }
        });
        map.refreshLayers();
        await(instances);
        // The list the listener reports must have as many instances as the layer holds.
        assertEquals(layer.getProductInstances().size(), instances.get().size());
        return layer;
    }

    @Test
    public void tileProductInstancesComeFromTheStandInAndAnswerAPointQuery() throws Exception {
        TileProductLayer layer = refreshedTileLayer();
        assertFalse(layer.getProductInstances().isEmpty());
        final AtomicReference<PointQuery> query = new AtomicReference<>();
        layer.getPointQuery(new LatLng(39.1, -94.6), new VelocityWeatherAPI.RequestPointQueryCallback() {
            @Override
            public void onResponse(final PointQuery response, final Throwable throwable) {
                query.set(response);
            }
        });
        await(query);
        // The answer to a point inside the tile area is a NumericPointQuery that carries the
        // layer's product code.
        assertEquals(CODE, ((NumericPointQuery) query.get()).productCode);
    }

    @Test
    public void playingStepsThroughTheFramesAndStopEndsIt() throws Exception {
        TileProductLayer layer = refreshedTileLayer();
        int frames = layer.getProductInstances().size();
        map.startAnimation(null);
        // Advances the main looper clock by one frame period, so the animation takes one step
        // after starting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(WeatherMap.FRAME_MILLIS));
        assertTrue(map.isAnimating());
        assertEquals(WeatherMap.TIMELINE_PLAYING, timeline.get(1)[0]);
        // The second recorded change must report progress 2 * 100 / frames in integer arithmetic.
        // For example, 5 frames give 40 and 3 frames give 66.
        assertEquals(2 * 100 / frames, timeline.get(1)[1]);
        map.stopAnimation();
        assertEquals(WeatherMap.TIMELINE_STOPPED, timeline.get(timeline.size() - 1)[0]);
    }

    @Test
    public void withNoAnimatedLayerPlayStopsAtOnce() {
        // No layer was added, so nothing can animate. The first and only recorded state is
        // stopped, and isAnimating stays false.
        map.startAnimation(null);
        assertFalse(map.isAnimating());
        assertEquals(WeatherMap.TIMELINE_STOPPED, timeline.get(0)[0]);
    }

    @Test
    public void theLegendOfTheAnimationLayerIsShown() throws Exception {
        refreshedTileLayer();
        map.showLegendView();
        assertTrue(map.isLegendViewVisible());
        // The legend pages fill in asynchronously. The loop polls the adapter count with the same
        // idle-and-sleep rounds as await, for at most 1000 rounds.
        for (int i = 0; i < 1000 && map.view.legendSlidePagerAdapter.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(map.view.legendSlidePagerAdapter.getCount() > 0);
        map.hideLegendView();
        assertFalse(map.isLegendViewVisible());
        // Removing the only tile layer leaves none of that type on the map.
        map.removeTileProduct((TileProductLayer) map.getLayersByType(TileProductLayer.class).get(0));
        assertTrue(map.getLayersByType(TileProductLayer.class).isEmpty());
    }
}
