/*
 * Tests BaronsMapManager and BaronsLayer conversion on a real WeatherMapView, using a plain
 * Application so that the app's own startup does not run. setUp starts the server, gives the API
 * client its key and secret, and builds the manager around a horizontal progress bar. The play
 * test reads that progress bar to follow the animation.
 */
package com.obdaro.android.mln.app.radar.barons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.ShearMarkers.ShearMarkersLayer;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.WeatherMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * The Baron radar map as far as Robolectric goes: the Google map never loads here, so the test
 * tells the manager the map has loaded, as the map would, and drives the layers and the timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaronsMapManagerTest {

    private StandInServer server;
    private BaronsMapManager manager;
    private ProgressBar progress;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        APIClient.getInstance().setKeyAndSecret("standin-key", "standin-secret");
        progress = new ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal);
        manager = new BaronsMapManager(new WeatherMapView(RuntimeEnvironment.getApplication()), progress);
        // Marks the map as loaded, with a null map, before any test sets layers.
        manager.onWeatherMapLoaded(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the code and config vary: the name becomes "Layer " plus the code, and the remaining
     * arguments are the same for every layer.
     */
    private static BaronsProductConfig.Data.Layer data(final String code, final String config) {
        return new BaronsProductConfig.Data.Layer("Layer " + code, code, config, 300, null, 0.7f, false, true, 0f);
    }

    @Test
    public void configLayersBecomeTileBuiltInOrAlertLayers() throws Throwable {
        // A tile product code needs a config: with one it becomes a TileLayer, and without one
        // tryConvert yields null rather than a layer. shear_marker and alert-poly, both with a
        // null config, map to built-in and polygon layers.
        assertTrue(BaronsLayer.convert(data("C39-0x0302-0", "Standard-Mercator")) instanceof BaronsLayer.TileLayer);
        assertTrue(BaronsLayer.convert(data("shear_marker", null)) instanceof BaronsLayer.BuiltIn);
        assertTrue(BaronsLayer.convert(data("alert-poly", null)) instanceof BaronsLayer.PolygonLayer);
        assertEquals(null, BaronsLayer.tryConvert(data("C39-0x0302-0", null)));
    }

    @Test
    public void togglingLayersChangesTheMapsActiveSet() throws Throwable {
        BaronsLayer radar = BaronsLayer.convert(data("C39-0x0302-0", "Standard-Mercator"));
        BaronsLayer rain = BaronsLayer.convert(data("C09-0x0331-0", "Standard-Mercator"));
        BaronsLayer shear = BaronsLayer.convert(data("shear_marker", null));
        manager.setPrimaryLayer(radar);
        // A second primary replaces the first, so one tile layer remains and it carries the latest
        // code.
        manager.setPrimaryLayer(rain);
        List<Layer> tiles = manager.getMapExt().getLayersByType(TileProductLayer.class);
        assertEquals(1, tiles.size());
        assertEquals("C09-0x0331-0", ((TileProductLayer) tiles.get(0)).getProductCode());
        manager.setSecondaryLayers(Collections.singleton(shear));
        assertEquals(1, manager.getMapExt().getLayersByType(ShearMarkersLayer.class).size());
        // An empty set of secondaries removes the shear markers layer again.
        manager.setSecondaryLayers(Collections.<BaronsLayer>emptySet());
        assertTrue(manager.getMapExt().getLayersByType(ShearMarkersLayer.class).isEmpty());
    }

    @Test
    public void playAdvancesTheFrameAndTheProgress() throws Throwable {
        manager.setPrimaryLayer(BaronsLayer.convert(data("C39-0x0302-0", "Standard-Mercator")));
        TileProductLayer layer = (TileProductLayer) manager.getMapExt().getLayersByType(TileProductLayer.class).get(0);
        // What the map's refresh period does: refresh the layers' product instances.
        manager.getMapExt().setRefreshPeriod(1);
        // Idling a minute of looper time lets the refresh scheduled above run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        // The fetch finishes off the looper, so the loop idles and sleeps 10 ms at a time, for up
        // to 1000 tries, until frames arrive.
        for (int i = 0; i < 1000 && layer.getProductInstances().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        int frames = layer.getProductInstances().size();
        assertTrue(frames > 1);
        manager.setAnimating(true);
        assertEquals(100, progress.getSecondaryProgress());
        // Progress is the current frame's share of 100 in integer steps: with 4 frames it reads 25
        // after the first frame, and 50 after 500 ms, one frame later.
        assertEquals(100 / frames, progress.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(2 * 100 / frames, progress.getProgress());
        manager.setAnimating(false);
        assertTrue(!manager.getMapExt().isAnimating());
    }
}
