package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.network.HostRedirectInterceptor;
import com.obdaro.mlndata.network.OkNetwork;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppAlertServiceTest {
    private StandInServer server;
    private OkNetwork network;

    @Before
    public void setUp() {
        server = StandInServer.start(Paths.get("stubs/data"));
        final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HostRedirectInterceptor()).build();
        network = new OkNetwork() {
            @Override
            public Observable<Response> getUrl(final String url) {
                return execute(new Request.Builder().url(url).build());
            }

            @Override
            public Observable<Response> execute(final Request request) {
                try {
                    return Observable.just(client.newCall(request).execute());
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        };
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
        assertFalse(AppAlerts.shouldShowAlert(tile, tile.getStartDisplay().get().minusSeconds(1)));
        assertFalse(AppAlerts.shouldShowAlert(tile, tile.getEndDisplay().get().plusSeconds(1)));
    }

    @Test
    public void noLiveTileUrlGivesNoTile() {
        assertTrue(new AppAlertService(network, "").getLiveTileAlert().isEmpty().toBlocking().single());
    }
}
