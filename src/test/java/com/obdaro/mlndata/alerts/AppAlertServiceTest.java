/*
 * Checks AppAlertService against a StandInServer started on stubs/data before each test and
 * stopped after it. One test reads the live tile from the given URL and checks its display window
 * with AppAlerts.shouldShowAlert at the current time and one second past each edge. The other test
 * passes an empty URL.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.alerts.utility.AppAlerts;

import com.obdaro.mlndata.network.OkNetwork;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppAlertServiceTest {
    private StandInServer server;
    private OkNetwork network;

    @Before
    public void setUp() {
        server = StandInServer.start(Paths.get("stubs/data"));
        network = MobileLocalNews.getNetworkService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void liveTileShowsInItsWindowAndOpensItsTarget() {
        final LiveTileAlert tile = new AppAlertService(network, "https://alerts-api.provider.example/2924/live_tiles.json")
                .getLiveTileAlert().toBlocking().single();
        assertEquals("Watch the 6 PM news live", tile.getTitle());
        assertTrue(tile.getTargetUri().asStringUrl().endsWith("/category/30/subcategory/301"));
        assertTrue(AppAlerts.shouldShowAlert(tile, DateTime.now()));
        // get() needs both window bounds present in the tile, and a moment one second outside
        // either bound must hide it.
        assertFalse(AppAlerts.shouldShowAlert(tile, tile.getStartDisplay().get().minusSeconds(1)));
        assertFalse(AppAlerts.shouldShowAlert(tile, tile.getEndDisplay().get().plusSeconds(1)));
    }

    @Test
    public void noLiveTileUrlGivesNoTile() {
        // An empty URL must give an empty Observable, not an error, because an error would make
        // single() throw; isEmpty emits the one boolean read here.
        assertTrue(new AppAlertService(network, "").getLiveTileAlert().isEmpty().toBlocking().single());
    }
}
