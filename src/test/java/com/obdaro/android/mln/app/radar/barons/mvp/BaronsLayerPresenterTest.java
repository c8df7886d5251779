/*
 * Tests BaronsLayerPresenter against the product config the server returns, using a view that
 * records its calls. setUp fetches the config and blocks until it arrives. presenter builds a
 * presenter with FakeRadar settings and one fixed channel for every id. The view appends a line to
 * calls for each call the tests check and keeps the latest secondary set in secondaries, and the
 * assertions look for those lines.
 */
package com.obdaro.android.mln.app.radar.barons.mvp;

import com.obdaro.android.mln.application.MobileLocalNews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.obdaro.android.mln.app.interactor.WeatherStateInteractor;
import com.obdaro.android.mln.app.radar.barons.BaronsLayer;
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig;
import com.obdaro.android.mln.app.radar.settings.MapType;
import com.obdaro.android.mln.app.radar.settings.RadarSettings;
import com.obdaro.mlndata.channels.ChannelType;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/** The Baron radar's layer choice over the product config served by the stand-in (the map itself needs a device). */
@RunWith(RobolectricTestRunner.class)
public class BaronsLayerPresenterTest {

    private StandInServer server;
    private BaronsProductConfig config;
    /**
     * Each entry records one view call, such as "primary C09-0x0331-0", or "select 3/3" for three
     * primary and three secondary layers.
     */
    private final List<String> calls = new ArrayList<>();
    private Set<? extends BaronsLayer> secondaries;

    @Before
    public void setUp() {
        server = StandInServer.start(Paths.get("stubs/data"));
        // toBlocking().value() waits for the single config before any test builds a presenter.
        config = BaronsProductConfig.Companion.getConfig(MobileLocalNews.getNetworkService(), "standin-access").toBlocking().value();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BaronsLayerPresenter presenter() {
        // The channel sits at 41.5, -90.6, which is the latitude the center line reports; the
        // other members only fill out the interface.
        final WeatherContentChannel channel = new WeatherContentChannel() {
            public double getLatitude() { return 41.5; }
            public double getLongitude() { return -90.6; }
            public ChannelType getType() { return null; }
            public String getName() { return "Home"; }
            public String getChannelId() { return "w1"; }
            public boolean isPushEnabled() { return false; }
            public String getChannelFeed() { return null; }
        };
        // The interactor returns the same channel for whatever id it is asked for.
        return new BaronsLayerPresenter(config, new RadarSettings.FakeRadar(), new WeatherStateInteractor() {
            public WeatherContentChannel getCurrentChannel() { return channel; }
            public WeatherContentChannel getChannelForId(final String id) { return channel; }
        }, null);
    }

    /**
     * Only the calls the tests check are recorded; the rest do nothing.
     */
    private final BaronsLayerPresenter.View view = new BaronsLayerPresenter.View() {
        public void setMapCenter(final LatLng center) { calls.add("center " + center.latitude); }
        public void setOpacity(final float alpha) { }
        public void setMapType(final MapType mapType) { }
        public void setAnimating(final boolean isAnimating) { calls.add("animating " + isAnimating); }
        public void openLocationSelect() { }
        public void openLayerSelection(final BaronsLayerPresenter.LayerSelectionData data) {
            calls.add("select " + data.getPrimaryLayers().size() + "/" + data.getSecondaries().size());
        }
        public void openMapSettings(final MapType mapType, final float opacity) { }
        public void setPrimaryLayer(final BaronsLayer primary) { calls.add("primary " + primary.getCode()); }
        public void setSecondaryLayers(final Set<? extends BaronsLayer> secondary) { secondaries = secondary; }
    };

    @Test
    public void configLayersAreListedToggledAndHiddenWhileAnimating() {
        final BaronsLayerPresenter presenter = presenter();
        presenter.attach(view);
        // Attaching alone sets a primary layer, C39-0x0302-0 with this config, and centers the map
        // on the channel's latitude.
        assertTrue(calls.contains("primary C39-0x0302-0"));
        assertTrue(calls.contains("center 41.5"));
        presenter.selectLayers();
        assertTrue(calls.contains("select 3/3"));
        presenter.setPrimary("C09-0x0331-0");
        assertTrue(calls.contains("primary C09-0x0331-0"));
        // The two codes become two secondary layers in the view.
        presenter.setSecondaryLayers(Arrays.asList("shear_marker", "lsr"));
        assertEquals(2, secondaries.size());
        // Starting the animation hides the secondaries by sending an empty set, and stopping it
        // sends the two back.
        presenter.toggleAnimation();
        assertTrue(calls.contains("animating true"));
        assertEquals(0, secondaries.size());
        presenter.toggleAnimation();
        assertEquals(2, secondaries.size());
    }

    @Test
    public void configWithoutPrimaryLayersStillOpensTheRadar() {
        // The config keeps the same secondaries but has no primaries; attaching must still center
        // the map, and secondaries must still apply.
        config = new BaronsProductConfig(Collections.<BaronsLayer>emptyList(), config.getSecondary());
        final BaronsLayerPresenter presenter = presenter();
        presenter.attach(view);
        assertTrue(calls.contains("center 41.5"));
        presenter.setSecondaryLayers(Arrays.asList("shear_marker", "lsr"));
        assertEquals(2, secondaries.size());
    }
}
