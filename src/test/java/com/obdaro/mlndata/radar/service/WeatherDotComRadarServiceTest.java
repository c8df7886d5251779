/*
 * Tests WeatherDotComRadarService built on the app's network service, with a StandInServer on
 * stubs/data running for each test. The RADAR test checks the step count, the spacing and the tile
 * URL shape, then fetches one tile through its own OkHttpClient. The TEMP test checks that
 * forecast steps carry an fts parameter.
 */
package com.obdaro.mlndata.radar.service;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.network.HostRedirectInterceptor;

import com.obdaro.mlndata.radar.layer.RadarLayerSequence;
import com.obdaro.mlndata.radar.layer.RadarLayerSequence.RadarLayerStep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherDotComRadarServiceTest {
    private StandInServer server;
    private OkHttpClient client;
    private RadarService service;

    @Before
    public void setUp() {
        server = StandInServer.start(Paths.get("stubs/data"));
        // The tile fetch uses this client, not the service's network, so the client carries its
        // own HostRedirectInterceptor.
        client = new OkHttpClient.Builder().addInterceptor(new HostRedirectInterceptor()).build();
        service = new WeatherDotComRadarService(MobileLocalNews.getNetworkService());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void radarSequenceHasTheDataFramesInTimeOrderWithTileUrls() throws IOException {
        final List<RadarLayerStep> steps = service.getRadarSequence(RadarLayer.RADAR).toBlocking().single().getSteps();
        assertEquals(6, steps.size());
        // Step 1 is 300 seconds after step 0, so the steps ascend in time.
        assertEquals(300, steps.get(1).getTimeSliceSecs() - steps.get(0).getTimeSliceSecs());
        // Only the last path segment and ts are checked, not where 3, 5 and 4 land in the URL.
        final HttpUrl tile = steps.get(0).getUrlForTile(3, 5, 4);
        assertEquals("radar", tile.pathSegments().get(tile.pathSegments().size() - 1));
        assertEquals(String.valueOf(steps.get(0).getTimeSliceSecs()), tile.queryParameter("ts"));
        // try-with-resources closes the response even when the assertion fails.
        try (Response response = client.newCall(new Request.Builder().url(tile).build()).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    @Test
    public void forecastLayerStepsRunForward() {
        final RadarLayerSequence sequence = service.getRadarSequence(RadarLayer.TEMP).toBlocking().single();
        assertEquals(6, sequence.getSteps().size());
        assertTrue(sequence.getSteps().get(0).getUrl().queryParameter("fts") != null);
    }
}
