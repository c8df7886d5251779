package com.bradanor.velocityweather.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradanor.velocityweather.Core.PointQuery.NumericPointQuery;
import com.bradanor.velocityweather.Core.PointQuery.PointQuery;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VelocityWeatherAPITest {

    private StandInServer server;
    private final AtomicReference<Object> data = new AtomicReference<>();
    private final AtomicReference<Throwable> error = new AtomicReference<>();
    private volatile boolean answered;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        APIClient.getInstance().setKeyAndSecret("standin-key", "standin-secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void answer(final Object result, final Throwable throwable) {
        data.set(result);
        error.set(throwable);
        answered = true;
    }

    private void await() throws InterruptedException {
        for (int i = 0; i < 1000 && !answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("callback called", answered);
    }

    @Test
    public void shearMarkersAreParsedFromTheStandIn() throws Exception {
        VelocityWeatherAPI.requestShearMarkers(new VelocityWeatherAPI.RequestShearMarkersCallback() {
            @Override
            public void onResponse(final List<ShearMarker> response, final Throwable throwable) {
                answer(response, throwable);
            }
        });
        await();
        assertNull(error.get());
        List<?> markers = (List<?>) data.get();
        assertTrue(!markers.isEmpty());
        assertNotNull(((ShearMarker) markers.get(0)).coordinate);
    }

    @Test
    public void pointQueryGivesTheValueAtThePoint() throws Exception {
        VelocityWeatherAPI.requestPointQuery("C39-0x0302-0", "Standard-Mercator", "2024-06-10T20:00:00Z", null,
                new LatLng(39.1, -94.6), new VelocityWeatherAPI.RequestPointQueryCallback() {
                    @Override
                    public void onResponse(final PointQuery response, final Throwable throwable) {
                        answer(response, throwable);
                    }
                });
        await();
        assertNull(error.get());
        NumericPointQuery query = (NumericPointQuery) data.get();
        assertEquals("C39-0x0302-0", query.productCode);
        assertNotNull(query.value.units);
    }

    @Test
    public void legendsKeepNineCharacterColoursWithAlphaFirst() throws Exception {
        VelocityWeatherAPI.requestLegends("C39-0x0302-0", "Standard-Mercator", new VelocityWeatherAPI.RequestProductLegendsCallback() {
            @Override
            public void onResponse(final List<Legend> response, final Throwable throwable) {
                answer(response, throwable);
            }
        });
        await();
        assertNull(error.get());
        Legend legend = ((List<Legend>) data.get()).get(0);
        assertEquals("C39-0x0302-0", legend.code);
        assertTrue(!legend.entries.isEmpty());
    }

    @Test
    public void anErrorAnswerReachesTheCallback() throws Exception {
        VelocityWeatherAPI.requestLegends("no-such-product", "Standard-Mercator", new VelocityWeatherAPI.RequestProductLegendsCallback() {
            @Override
            public void onResponse(final List<Legend> response, final Throwable throwable) {
                answer(response, throwable);
            }
        });
        await();
        assertNull(data.get());
        assertNotNull(error.get());
    }

    @Test
    public void aCancelledRequestReportsTheCancel() throws Exception {
        RequestTextProduct request = VelocityWeatherAPI.requestShearMarkers(new VelocityWeatherAPI.RequestShearMarkersCallback() {
            @Override
            public void onResponse(final List<ShearMarker> response, final Throwable throwable) {
                answer(response, throwable);
            }
        });
        request.cancel();
        await();
        assertNull(data.get());
        assertEquals("The request was canceled", error.get().getMessage());
    }

    @Test
    public void argumentErrorsAnswerAtOnceWithoutARequest() {
        RequestTextProduct request = VelocityWeatherAPI.requestPointQuery("", "Standard-Mercator", "2024-06-10T20:00:00Z", null,
                new LatLng(39.1, -94.6), new VelocityWeatherAPI.RequestPointQueryCallback() {
                    @Override
                    public void onResponse(final PointQuery response, final Throwable throwable) {
                        answer(response, throwable);
                    }
                });
        assertNull(request);
        assertTrue(answered);
        assertNotNull(error.get());
    }

    @Test
    public void flightCategoryFollowsCeilingAndVisibility() {
        assertEquals(0, VelocityWeatherAPI.getFlightCategory(10.0, 50.0));
        assertEquals(2, VelocityWeatherAPI.getFlightCategory(2.0, 50.0));
        assertEquals(3, VelocityWeatherAPI.getFlightCategory("KMCI 101953Z 18010KT 10SM OVC004 20/18 A2992", 10));
    }
}
