/*
 * Exercises VelocityWeatherAPI's static request methods under Robolectric against a local
 * StandInServer that serves files from stubs/data. Each test passes a callback that sends its
 * result and Throwable through answer into shared fields. await then pumps the main looper until
 * the callback sets answered, and the test asserts on the stored object. setUp starts the server
 * and sets the key and secret on APIClient's singleton before every test, and tearDown stops the
 * server. Tests that issue a second request reset answered first, and some restart the server on
 * an edited copy of the data.
 */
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
import com.obdaro.android.mln.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.bradanor.velocityweather.Utilities.Placemark;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VelocityWeatherAPITest {

    /**
     * Replaced by the tests that restart on an edited copy of the data; tearDown stops whichever
     * instance is held at the end.
     */
    private StandInServer server;
    /**
     * Hold the result and Throwable of the last callback; answer overwrites both on each call, so
     * a null in one clears any earlier value there.
     */
    private final AtomicReference<Object> data = new AtomicReference<>();
    private final AtomicReference<Throwable> error = new AtomicReference<>();
    /**
     * Volatile so the polling loop in await sees the write made by the callback; tests that issue
     * a second request set it back to false themselves.
     */
    private volatile boolean answered;

    @Before
    public void setUp() throws Exception {
        // A fresh server for every test, reading files under stubs/data resolved against the
        // working directory.
        server = StandInServer.start(Paths.get("stubs/data"));
        // The shared APIClient singleton keeps whatever credentials were set last; setting them
        // here before each test undoes the wrong secret that polyAlertFailuresReachTheCallback
        // sets.
        APIClient.getInstance().setKeyAndSecret("standin-key", "standin-secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Both fields are written before answered, so once await sees answered true they hold this
     * call's values. The (Object, Throwable) shape lets this::answer serve as any of the typed
     * callbacks used below.
     */
    private void answer(final Object result, final Throwable throwable) {
        data.set(result);
        error.set(throwable);
        answered = true;
    }

    private void await() throws InterruptedException {
        // Up to 1000 rounds of idling the Robolectric main looper and sleeping 10 ms, about 10
        // seconds in all; idling runs callbacks posted to the main thread, and the sleep gives the
        // request time to finish.
        for (int i = 0; i < 1000 && !answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails here with a clear message instead of letting a null result break a later cast or
        // assertion.
        assertTrue("callback called", answered);
    }

    @Test
    public void shearMarkersAreParsedFromTheStandIn() throws Exception {
        // The returned request handle is not kept here; aCancelledRequestReportsTheCancel is the
        // test that uses it.
        VelocityWeatherAPI.requestShearMarkers(new VelocityWeatherAPI.RequestShearMarkersCallback() {
            @Override
            public void onResponse(final List<ShearMarker> response, final Throwable throwable) {
                answer(response, throwable);
            }
        });
        await();
        // The error is checked before the cast, so a failed request reports its Throwable rather
        // than a NullPointerException.
        assertNull(error.get());
        // Cast to List<?> with each element cast on use, which avoids an unchecked generic cast in
        // this test.
        List<?> markers = (List<?>) data.get();
        assertTrue(!markers.isEmpty());
        assertNotNull(((ShearMarker) markers.get(0)).coordinate);
    }

    @Test
    public void pointQueryGivesTheValueAtThePoint() throws Exception {
        // Same product code and projection as the legend test, sampled at one time and one point.
        VelocityWeatherAPI.requestPointQuery("C39-0x0302-0", "Standard-Mercator", "2024-06-10T20:00:00Z", null,
                new LatLng(39.1, -94.6), new VelocityWeatherAPI.RequestPointQueryCallback() {
                    @Override
                    public void onResponse(final PointQuery response, final Throwable throwable) {
                        answer(response, throwable);
                    }
                });
        await();
        assertNull(error.get());
        // The cast asserts that this product yields the numeric kind of PointQuery; any other
        // subtype fails with ClassCastException.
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
        // Unchecked cast that relies on the List<Legend> type declared by the callback.
        Legend legend = ((List<Legend>) data.get()).get(0);
        assertEquals("C39-0x0302-0", legend.code);
        assertTrue(!legend.entries.isEmpty());
    }

    @Test
    public void anErrorAnswerReachesTheCallback() throws Exception {
        // An unknown product code makes the request fail, and the callback then gets a null list
        // with a non-null Throwable rather than an empty list.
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
    public void polyAlertFailuresReachTheCallback() throws Exception {
        // The key stays the same but the secret is wrong, so the requests fail; setUp restores the
        // right pair for the next test.
        APIClient.getInstance().setKeyAndSecret("standin-key", "wrong-secret");
        // The overload that takes only a callback is checked first, then the box overload below.
        VelocityWeatherAPI.requestPolyAlerts(this::answer);
        await();
        assertNotNull(error.get());
        // Clearing data and error and then answered makes the second await wait for the new
        // callback, so the error asserted next cannot be left over from the first request.
        answer(null, null);
        answered = false;
        // Box corners go north-west first, then south-east, as in every box call in this class:
        // latitude 40 above 30, longitude -100 west of -90.
        VelocityWeatherAPI.requestPolyAlerts(new LatLng(40.0, -100.0), new LatLng(30.0, -90.0), this::answer);
        await();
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
        // Cancelling right after issuing still ends in a callback, which await waits for; the
        // message is then matched exactly.
        request.cancel();
        await();
        assertNull(data.get());
        assertEquals("The request was canceled", error.get().getMessage());
    }

    @Test
    public void argumentErrorsAnswerAtOnceWithoutARequest() {
        // An empty product code fails the argument check before any request is sent, so the method
        // returns null and the callback has already run; that is why no await follows.
        RequestTextProduct request = VelocityWeatherAPI.requestPointQuery("", "Standard-Mercator", "2024-06-10T20:00:00Z", null,
                new LatLng(39.1, -94.6), new VelocityWeatherAPI.RequestPointQueryCallback() {
                    @Override
                    public void onResponse(final PointQuery response, final Throwable throwable) {
                        answer(response, throwable);
                    }
                });
        assertNull(request);
        // No looper was idled, so a true answered shows the callback ran inside the call itself.
        assertTrue(answered);
        assertNotNull(error.get());
    }

    @Test
    public void flightCategoryFollowsCeilingAndVisibility() {
        // With the second argument held at 50.0, lowering the first from 10.0 to 2.0 moves the
        // category from 0 to 2.
        assertEquals(0, VelocityWeatherAPI.getFlightCategory(10.0, 50.0));
        assertEquals(2, VelocityWeatherAPI.getFlightCategory(2.0, 50.0));
        // The METAR overload parses the report text, here with visibility 10SM and an overcast
        // layer at 400 feet (OVC004), and yields category 3.
        assertEquals(3, VelocityWeatherAPI.getFlightCategory("KMCI 101953Z 18010KT 10SM OVC004 20/18 A2992", 10));
    }

    /**
     * Parses ISO-8601 UTC text into a Date. Expected times are compared with equals, so they must
     * match to the millisecond, as with the .250 seconds in the lightning test.
     */
    private static Date utc(final String text) {
        return Date.from(Instant.parse(text));
    }

    @Test
    public void sunEventsAreThoseOfTheAskedDayAndPlace() throws Exception {
        // The asked instant, 15:00Z, lies between the expected rise at 13:29Z and set at 22:52Z of
        // the same UTC day.
        VelocityWeatherAPI.requestSunEvents(utc("2024-12-10T15:00:00Z"), new LatLng(39.1, -94.6), this::answer);
        await();
        SunEvents sun = (SunEvents) data.get();
        assertEquals("Regular", sun.type);
        assertEquals(utc("2024-12-10T13:29:00Z"), sun.riseTime);
        assertEquals(utc("2024-12-10T22:52:00Z"), sun.setTime);
    }

    @Test
    public void moonPhaseIsThatOfTheAskedDay() throws Exception {
        VelocityWeatherAPI.requestMoonPhase(utc("2024-06-10T12:00:00Z"), this::answer);
        await();
        MoonPhase moon = (MoonPhase) data.get();
        assertEquals("Waxing crescent", moon.phase);
        // A delta of 0 means the illuminated value must be exactly 14.
        assertEquals(14, moon.illuminated.value, 0);
        // The last new moon, 2024-06-06 12:38Z, is four days before the asked day, in line with
        // the expected waxing crescent.
        assertEquals(utc("2024-06-06T12:38:00Z"), moon.lastNewMoon);
    }

    @Test
    public void moonEventsAreThoseOfTheAskedDayAndPlace() throws Exception {
        VelocityWeatherAPI.requestMoonEvents(utc("2024-06-10T12:00:00Z"), new LatLng(39.1, -94.6), this::answer);
        await();
        // Index 1 depends on the order the events come back in; the first event is not checked.
        assertEquals("Transit", ((List<MoonEvent>) data.get()).get(1).type);
    }

    @Test
    public void sunPositionIsThatOfTheAskedDayAndPlace() throws Exception {
        VelocityWeatherAPI.requestSunPosition(utc("2024-12-10T23:00:00Z"), new LatLng(39.1, -94.6), this::answer);
        await();
        // At 23:00Z, eight minutes after the 22:52Z sunset the sun-events test expects for the
        // same day and place, the elevation must be -12.4 within 1e-6.
        assertEquals(-12.4, ((SunPosition) data.get()).elevation.value, 1e-6);
    }

    @Test
    public void airportStationIsTheAskedOne() throws Exception {
        // Asked by identifier; the latitude check uses a 1e-6 tolerance because the coordinate is
        // a double.
        VelocityWeatherAPI.requestAirportStation("KTOP", this::answer);
        await();
        Airport airport = (Airport) data.get();
        assertEquals("KTOP", airport.identifier);
        assertEquals(1, airport.type);
        assertEquals(39.0687, airport.coordinate.latitude, 1e-6);
    }

    @Test
    public void allAirportsAreListed() throws Exception {
        VelocityWeatherAPI.requestAirports(this::answer);
        await();
        // Three airports come back without a filter, and the box and radius queries below each
        // keep two of them.
        assertEquals(3, ((List<Airport>) data.get()).size());
    }

    @Test
    public void airportsAreThoseInTheBox() throws Exception {
        // Same box as the NOTAM box test, with KMCI first in the result.
        VelocityWeatherAPI.requestAirports(new LatLng(39.5, -96.0), new LatLng(38.5, -94.0), this::answer);
        await();
        assertEquals(2, ((List<?>) data.get()).size());
        assertEquals("KMCI", ((List<Airport>) data.get()).get(0).identifier);
    }

    @Test
    public void airportsAreThoseInTheRadius() throws Exception {
        // Radius 100 around (39.1, -94.6); two airports match, KMCI first.
        VelocityWeatherAPI.requestAirports(new LatLng(39.1, -94.6), 100, this::answer);
        await();
        assertEquals(2, ((List<?>) data.get()).size());
        assertEquals("KMCI", ((List<Airport>) data.get()).get(0).identifier);
    }

    @Test
    public void metarOfAStationGivesItsConditionAndFlightCategory() throws Exception {
        VelocityWeatherAPI.requestMETAR("KTOP", this::answer);
        await();
        Condition condition = (Condition) data.get();
        // The parsed condition carries station KTOP, temperature 22, dew point 21 and flight
        // category 2.
        assertEquals("KTOP", condition.station.stationId);
        assertEquals(22, condition.temperature.value, 0);
        assertEquals(21, condition.dewPoint.value, 0);
        assertEquals(2, condition.flightCategory);
    }

    @Test
    public void metarNearestIsThatOfTheClosestStation() throws Exception {
        // Nearest-station lookup: from (39.0, -95.5) the closest is KTOP, while the radius query
        // below from (39.3, -94.6) finds KMCI.
        VelocityWeatherAPI.requestMETAR(new LatLng(39.0, -95.5), this::answer);
        await();
        assertEquals("KTOP", ((Condition) data.get()).station.stationId);
    }

    @Test
    public void metarInTheRadiusIsThatOfTheClosestStation() throws Exception {
        // The radius here is a float literal, 50f.
        VelocityWeatherAPI.requestMETAR(new LatLng(39.3, -94.6), 50f, this::answer);
        await();
        assertEquals("KMCI", ((Condition) data.get()).station.stationId);
    }

    @Test
    public void tafsOfAStationKeepTheirForecastChanges() throws Exception {
        VelocityWeatherAPI.requestTAFs("KMCI", this::answer);
        await();
        List<TAF> tafs = (List<TAF>) data.get();
        assertEquals(1, tafs.size());
        assertEquals("KMCI", tafs.get(0).identifier);
        // The first forecast change of the single KMCI TAF must carry a changeIndicatorValue of 0.
        assertEquals(0, tafs.get(0).forecasts.get(0).changeIndicatorValue);
    }

    @Test
    public void allTafsAreListed() throws Exception {
        VelocityWeatherAPI.requestTAFs(this::answer);
        await();
        assertEquals(3, ((List<TAF>) data.get()).size());
    }

    @Test
    public void tafsAreThoseInTheBox() throws Exception {
        // The box spans latitudes 42.5 to 41.0 and longitudes -89.0 to -87.0, and KORD comes
        // first.
        VelocityWeatherAPI.requestTAFs(new LatLng(42.5, -89.0), new LatLng(41.0, -87.0), this::answer);
        await();
        assertEquals("KORD", ((List<TAF>) data.get()).get(0).identifier);
    }

    @Test
    public void tafsAreThoseInTheRadiusNearestFirst() throws Exception {
        // Nearest first: of the two TAFs within 150 of (39.1, -95.5), KTOP is at index 0.
        VelocityWeatherAPI.requestTAFs(new LatLng(39.1, -95.5), 150f, this::answer);
        await();
        assertEquals(2, ((List<?>) data.get()).size());
        assertEquals("KTOP", ((List<TAF>) data.get()).get(0).identifier);
    }

    @Test
    public void tfrsAreThoseOverThePoint() throws Exception {
        // Point-and-time query: two TFRs cover this point at this time, against three in the full
        // list below.
        VelocityWeatherAPI.requestTFRs(new LatLng(39.1, -94.6), utc("2024-06-10T12:00:00Z"), this::answer);
        await();
        List<TFR> tfrs = (List<TFR>) data.get();
        assertEquals(2, tfrs.size());
        assertEquals("4/1234", tfrs.get(0).notamId);
        assertEquals(0, tfrs.get(0).altitudeMinReferencePoint);
        // polygons is a list of point lists; the first one of the first TFR has three points.
        assertEquals(3, tfrs.get(0).polygons.get(0).size());
    }

    @Test
    public void allTfrsAreListed() throws Exception {
        VelocityWeatherAPI.requestTFRs(this::answer);
        await();
        List<TFR> list = (List<TFR>) data.get();
        assertEquals(3, list.size());
        // Index 2 is the last of three, so the full list must come back in the expected order.
        assertEquals("CHICAGO, IL", list.get(2).name);
    }

    @Test
    public void notamStationIsTheAskedOneWithItsNotams() throws Exception {
        VelocityWeatherAPI.requestNOTAMStation("KMCI", this::answer);
        await();
        NOTAMStation station = (NOTAMStation) data.get();
        assertEquals("Kansas City International", station.name);
        assertEquals(2, station.notams.size());
        // Two NOTAMs belong to KMCI, and the second one's identifier is compared whole.
        assertEquals("MCI 06/015", station.notams.get(1).identifier);
    }

    @Test
    public void allNotamStationsAreListed() throws Exception {
        VelocityWeatherAPI.requestNOTAMs(this::answer);
        await();
        List<NOTAMStation> list = (List<NOTAMStation>) data.get();
        assertEquals(3, list.size());
        // The full list holds three stations with KORD last.
        assertEquals("KORD", list.get(2).identifier);
    }

    @Test
    public void notamStationsAreThoseInTheBox() throws Exception {
        VelocityWeatherAPI.requestNOTAMs(new LatLng(39.5, -96.0), new LatLng(38.5, -94.0), this::answer);
        await();
        List<NOTAMStation> list = (List<NOTAMStation>) data.get();
        // The box keeps two stations, with KTOP second.
        assertEquals(2, list.size());
        assertEquals("KTOP", list.get(1).identifier);
    }

    @Test
    public void notamStationsAreThoseInTheRadiusNearestFirst() throws Exception {
        // Radius 100 around (39.1, -94.6) gives two stations with KMCI, the nearest, first.
        VelocityWeatherAPI.requestNOTAMs(new LatLng(39.1, -94.6), 100, this::answer);
        await();
        List<NOTAMStation> list = (List<NOTAMStation>) data.get();
        assertEquals(2, list.size());
        assertEquals("KMCI", list.get(0).identifier);
    }

    @Test
    public void aircraftReportsAreThoseInTheBoxWithTheirFlightLevel() throws Exception {
        // Two reports fall in the box: the first at flight level 100 with a turbulence intensity
        // of 4, the second at 350 with report type 0.
        VelocityWeatherAPI.requestAircraftReports(new LatLng(39.5, -95.5), new LatLng(38.5, -94.0), this::answer);
        await();
        List<AircraftReport> reports = (List<AircraftReport>) data.get();
        assertEquals(2, reports.size());
        assertEquals(100, reports.get(0).flightLevel);
        assertEquals(4, reports.get(0).turbulenceConditions.get(0).intensity);
        assertEquals(0, reports.get(1).reportType);
        assertEquals(350, reports.get(1).flightLevel);
    }

    @Test
    public void allAircraftReportsAreListed() throws Exception {
        VelocityWeatherAPI.requestAircraftReports(this::answer);
        await();
        List<AircraftReport> list = (List<AircraftReport>) data.get();
        assertEquals(3, list.size());
        // Three reports without a filter, with PIREP3 last.
        assertEquals("PIREP3", list.get(2).identifier);
    }

    @Test
    public void aircraftReportsAreThoseInTheRadiusNearestFirst() throws Exception {
        VelocityWeatherAPI.requestAircraftReports(new LatLng(39.0, -95.0), 100f, this::answer);
        await();
        List<AircraftReport> list = (List<AircraftReport>) data.get();
        assertEquals(2, list.size());
        // From (39.0, -95.0) within 100, AIREP2 is the nearest and comes first.
        assertEquals("AIREP2", list.get(0).identifier);
    }

    @Test
    public void airSigMetsAreThoseOverThePoint() throws Exception {
        // Domestic AIRMETs and SIGMETs at a point and time: two match, the first with hazard type
        // 4 and a four-point geometry.
        VelocityWeatherAPI.requestAirSigMetDomesticReports(new LatLng(39.1, -94.6), utc("2024-06-10T12:00:00Z"),
                this::answer);
        await();
        List<AirSigMet> reports = (List<AirSigMet>) data.get();
        assertEquals(2, reports.size());
        assertEquals(4, reports.get(0).hazardType);
        assertEquals(4, reports.get(0).geometryCoordinates.size());
        // altitudeMax is a value with units, and its value must be exactly 15000.
        assertEquals(15000, reports.get(1).altitudeMax.value, 0);
    }

    @Test
    public void allDomesticAirSigMetsAreListed() throws Exception {
        VelocityWeatherAPI.requestAirSigMetDomesticReports(this::answer);
        await();
        List<AirSigMet> list = (List<AirSigMet>) data.get();
        assertEquals(3, list.size());
        // The rawText of the last of three entries is compared whole.
        assertEquals("AIRMET SIERRA", list.get(2).rawText);
    }

    @Test
    public void allInternationalAirSigMetsAreListed() throws Exception {
        VelocityWeatherAPI.requestAirSigMetInternationalReports(this::answer);
        await();
        List<AirSigMet> list = (List<AirSigMet>) data.get();
        assertEquals(3, list.size());
        assertEquals("RJJJ", list.get(2).regionId);
    }

    @Test
    public void internationalAirSigMetsAreThoseOverThePoint() throws Exception {
        // The international variant, asked at (48.9, 2.3); LFFF is the second of two matches.
        VelocityWeatherAPI.requestAirSigMetInternationalReports(new LatLng(48.9, 2.3), utc("2024-06-10T12:00:00Z"), this::answer);
        await();
        List<AirSigMet> list = (List<AirSigMet>) data.get();
        assertEquals(2, list.size());
        assertEquals("LFFF", list.get(1).regionId);
    }

    @Test
    public void areaForecastIsThatOfTheAskedStation() throws Exception {
        VelocityWeatherAPI.requestAreaForecast("CHI", this::answer);
        await();
        AreaForecastsZone zone = (AreaForecastsZone) data.get();
        assertEquals("Chicago", zone.name);
        assertEquals(2, zone.forecasts.size());
        // The second of the two forecasts in the zone must have been issued at 19:45Z.
        assertEquals(utc("2024-06-10T19:45:00Z"), zone.forecasts.get(1).issueTime);
    }

    @Test
    public void allAreaForecastZonesAreListed() throws Exception {
        VelocityWeatherAPI.requestAreaForecastsZones(this::answer);
        await();
        List<AreaForecastsZone> list = (List<AreaForecastsZone>) data.get();
        assertEquals(2, list.size());
        assertEquals("Dallas", list.get(1).name);
    }

    @Test
    public void sigwxChartsKeepTheirFlightLevelForecasts() throws Exception {
        VelocityWeatherAPI.requestSIGWXs(this::answer);
        await();
        List<SIGWX> charts = (List<SIGWX>) data.get();
        assertEquals(2, charts.size());
        // Charts hold flight levels and each level holds colour forecasts; the first forecast of
        // the first level of the first chart is checked.
        SIGWX.FlightLevel.Forecast forecast = charts.get(0).flightLevels.get(0).colorForecasts.get(0);
        assertEquals(utc("2024-06-11T00:00:00Z"), forecast.validTime);
        // Only the URL path is compared, so the host and port the URL points at don't matter.
        assertEquals("/sigwx/high.png", forecast.imageUrl.getPath());
    }

    @Test
    public void volcanicEruptionsAreThoseOverThePoint() throws Exception {
        VelocityWeatherAPI.requestVolcanicEruptions(new LatLng(58.0, -152.0), utc("2024-06-10T12:00:00Z"), this::answer);
        await();
        List<VolcanicEruption> eruptions = (List<VolcanicEruption>) data.get();
        assertEquals(2, eruptions.size());
        assertEquals("SPURR", eruptions.get(0).volcanoName);
        assertEquals(utc("2024-06-10T18:00:00Z"), eruptions.get(0).advisoryEruptionTime);
        assertEquals(3, eruptions.get(0).observations.get(0).polygon.size());
    }

    @Test
    public void allVolcanicEruptionsAreListed() throws Exception {
        VelocityWeatherAPI.requestVolcanicEruptions(this::answer);
        await();
        List<VolcanicEruption> list = (List<VolcanicEruption>) data.get();
        assertEquals(3, list.size());
        assertEquals("CLEVELAND", list.get(2).volcanoName);
    }

    @Test
    public void windsAloftKeepTheirZoneAndValidTimes() throws Exception {
        VelocityWeatherAPI.requestWindsAndTemperaturesAlofts(this::answer);
        await();
        List<WindsAndTemperaturesAloft> winds = (List<WindsAndTemperaturesAloft>) data.get();
        assertEquals(2, winds.size());
        assertEquals("MKC", winds.get(0).zoneId);
        assertEquals(utc("2024-06-11T00:00:00Z"), winds.get(0).forecasts.get(0).validEnd);
    }

    @Test
    public void missingTimesLeaveTheirDatesUnset() throws Exception {
        // The fragments passed with an empty string are the eruption's time field and the
        // forecast's valid_begin field, the two dates asserted null below.
        final Path copy = AppHost.copyOfData();
        AppHost.edit(copy.resolve("velocity/volcanic_eruption.json"), ", \"time\": \"2024-06-10T18:00:00Z\"", "");
        AppHost.edit(copy.resolve("velocity/winds_and_temperatures_aloft.json"), "\"valid_begin\": \"2024-06-10T17:00:00Z\", ", "");
        // Restarting on the edited copy makes the requests below read the changed files; tearDown
        // later stops this second server.
        server.stop();
        server = StandInServer.start(copy);
        VelocityWeatherAPI.requestVolcanicEruptions(this::answer);
        await();
        VolcanicEruption eruption = ((List<VolcanicEruption>) data.get()).get(0);
        assertEquals("SPURR", eruption.volcanoName);
        assertNull(eruption.advisoryEruptionTime);
        // Reset so that the second await waits for the winds answer instead of returning at once
        // on the eruption answer.
        answered = false;
        VelocityWeatherAPI.requestWindsAndTemperaturesAlofts(this::answer);
        await();
        WindsAndTemperaturesAloft.Forecast forecast = ((List<WindsAndTemperaturesAloft>) data.get()).get(0).forecasts.get(0);
        assertNull(forecast.validBegin);
        // validEnd still parses, so a missing valid_begin leaves only its own date null.
        assertEquals(utc("2024-06-11T00:00:00Z"), forecast.validEnd);
    }

    @Test
    public void marineForecastIsThatOfTheZoneHoldingThePoint() throws Exception {
        // The point (42.0, -87.7) lies in zone LMZ740, whose second forecast period is Tuesday.
        VelocityWeatherAPI.requestUSMarineForecasts(new LatLng(42.0, -87.7), this::answer);
        await();
        MarineForecast forecast = ((List<MarineForecast>) data.get()).get(0);
        assertEquals("LMZ740", forecast.zoneId);
        assertEquals("Tuesday", forecast.forecasts.get(1).period);
    }

    @Test
    public void allMarineForecastsAreListed() throws Exception {
        VelocityWeatherAPI.requestUSMarineForecasts(this::answer);
        await();
        assertEquals("ANZ232", ((List<MarineForecast>) data.get()).get(1).zoneId);
    }

    @Test
    public void marineZonesAreThoseOfTheAskedRegion() throws Exception {
        VelocityWeatherAPI.requestUSMarineZones("CR", this::answer);
        await();
        List<MarineZone> zones = (List<MarineZone>) data.get();
        assertEquals(2, zones.size());
        // List equality checks both zone ids and their order.
        assertEquals(java.util.Arrays.asList("LMZ740", "LMZ741"), zones.get(0).zones);
        assertEquals("MKX", zones.get(1).nwsOfficeId);
    }

    @Test
    public void allMarineZonesAreListed() throws Exception {
        VelocityWeatherAPI.requestUSMarineZones(this::answer);
        await();
        List<MarineZone> list = (List<MarineZone>) data.get();
        assertEquals(3, list.size());
        assertEquals("BOX", list.get(2).nwsOfficeId);
    }

    @Test
    public void ndfdBasicIsTheForecastOfTheAskedDay() throws Exception {
        // Daily forecast at the point for the asked day: maximum 31, a daytime precipitation
        // probability of 60, and a night that ends at 12:00Z the next day.
        VelocityWeatherAPI.requestNDFDBasic(new LatLng(39.1, -94.6), utc("2024-06-10T12:00:00Z"), this::answer);
        await();
        DailyForecast day = (DailyForecast) data.get();
        assertEquals(31, day.temperatureMax.value, 0);
        assertEquals(60, day.daytimeForecast.precipitationProbability.value, 0);
        assertEquals(utc("2024-06-11T12:00:00Z"), day.nighttimeForecast.validEnd);
    }

    @Test
    public void ndfdBasicDaysAreTheAskedNumberFromTheAskedDay() throws Exception {
        // Two days from 2024-06-11; the second, index 1, is described as Hot.
        VelocityWeatherAPI.requestNDFDBasic(new LatLng(39.1, -94.6), utc("2024-06-11T12:00:00Z"), 2, this::answer);
        await();
        assertEquals("Hot", ((List<DailyForecast>) data.get()).get(1).description);
    }

    @Test
    public void ndfdBasicDaysWithoutADateStartAtTheFirst() throws Exception {
        // Without a date the days start at the first one held, and index 1 is Sunny rather than
        // Hot.
        VelocityWeatherAPI.requestNDFDBasic(new LatLng(39.1, -94.6), 2, this::answer);
        await();
        assertEquals("Sunny", ((List<DailyForecast>) data.get()).get(1).description);
    }

    @Test
    public void ndfdHourlyIsThatOfTheAskedHour() throws Exception {
        // The asked time 16:10Z falls in an hour whose temperature is 28.
        VelocityWeatherAPI.requestNDFDHourly(new LatLng(39.1, -94.6), utc("2024-06-10T16:10:00Z"), this::answer);
        await();
        assertEquals(28, ((HourlyForecast) data.get()).temperature.value, 0);
    }

    @Test
    public void ndfdHoursAreTheAskedNumberFromTheFirst() throws Exception {
        VelocityWeatherAPI.requestNDFDHourly(new LatLng(39.1, -94.6), 2, this::answer);
        await();
        // Without a time the hours start at the first one held; the second begins at 16:00Z.
        assertEquals(utc("2024-06-10T16:00:00Z"), ((List<HourlyForecast>) data.get()).get(1).validBegin);
    }

    @Test
    public void bgfsHourlyIsThatOfTheAskedHour() throws Exception {
        VelocityWeatherAPI.requestBGFSHourly(new LatLng(39.1, -94.6), utc("2024-06-10T16:10:00Z"), this::answer);
        await();
        HourlyForecast hour = (HourlyForecast) data.get();
        assertEquals(27, hour.temperature.value, 0);
        // An asked time of 16:10Z selects the hour that begins at 16:00Z, not one that begins at
        // the asked minute.
        assertEquals(utc("2024-06-10T16:00:00Z"), hour.validBegin);
    }

    @Test
    public void bgfsHoursAreTheAskedNumberFromTheAskedHour() throws Exception {
        VelocityWeatherAPI.requestBGFSHourly(new LatLng(39.1, -94.6), utc("2024-06-10T16:10:00Z"), 2, this::answer);
        await();
        List<HourlyForecast> list = (List<HourlyForecast>) data.get();
        assertEquals(2, list.size());
        // The second hour begins at 17:00Z, one hour after the 16:00Z hour the single-hour test
        // selects for the same asked time.
        assertEquals(utc("2024-06-10T17:00:00Z"), list.get(1).validBegin);
    }

    @Test
    public void bgfsBasicIsTheForecastOfTheAskedDay() throws Exception {
        VelocityWeatherAPI.requestBGFSBasic(new LatLng(39.1, -94.6), utc("2024-06-11T12:00:00Z"), this::answer);
        await();
        // The BGFS day for 2024-06-11 is described as Sunny.
        assertEquals("Sunny", ((DailyForecast) data.get()).description);
    }

    @Test
    public void bgfsBasicDaysAreTheAskedNumberFromTheAskedDay() throws Exception {
        VelocityWeatherAPI.requestBGFSBasic(new LatLng(39.1, -94.6), utc("2024-06-11T12:00:00Z"), 2, this::answer);
        await();
        List<DailyForecast> list = (List<DailyForecast>) data.get();
        assertEquals(2, list.size());
        // Two days from 2024-06-11: the first is the Sunny day above and the second is Hot.
        assertEquals("Hot", list.get(1).description);
    }

    @Test
    public void udfdBasicIsTheForecastOfTheAskedDay() throws Exception {
        VelocityWeatherAPI.requestUDFDBasic(new LatLng(39.1, -94.6), utc("2024-06-11T12:00:00Z"), this::answer);
        await();
        DailyForecast day = (DailyForecast) data.get();
        // The UDFD day for 2024-06-11 has a maximum of 32.
        assertEquals(32, day.temperatureMax.value, 0);
    }

    @Test
    public void udfdBasicDaysAreTheAskedNumber() throws Exception {
        VelocityWeatherAPI.requestUDFDBasic(new LatLng(39.1, -94.6), 3, this::answer);
        await();
        List<DailyForecast> list = (List<DailyForecast>) data.get();
        assertEquals(3, list.size());
        // Three days without a date, with the third described as Hot.
        assertEquals("Hot", list.get(2).description);
    }

    @Test
    public void pointForecastHourlyIsThatOfTheAskedHourAndPlace() throws Exception {
        // At (39.0, -95.2), 15:10Z maps to the hour beginning 15:00Z, with temperature 26.
        VelocityWeatherAPI.requestPointForecastHourly(new LatLng(39.0, -95.2), utc("2024-06-10T15:10:00Z"), this::answer);
        await();
        HourlyForecast hour = (HourlyForecast) data.get();
        assertEquals(26, hour.temperature.value, 0);
        assertEquals(utc("2024-06-10T15:00:00Z"), hour.validBegin);
    }

    @Test
    public void pointForecastHoursAreTheAskedNumberAtTheAskedPlace() throws Exception {
        VelocityWeatherAPI.requestPointForecastHourly(new LatLng(39.1, -94.6), utc("2024-06-10T15:10:00Z"), 3, this::answer);
        await();
        // Three hours from 15:10Z at (39.1, -94.6); the third has temperature 29.
        assertEquals(29, ((List<HourlyForecast>) data.get()).get(2).temperature.value, 0);
    }

    @Test
    public void pointForecastBasicIsTheForecastOfTheAskedDay() throws Exception {
        VelocityWeatherAPI.requestPointForecastBasic(new LatLng(39.1, -94.6), utc("2024-06-11T12:00:00Z"), this::answer);
        await();
        assertEquals("Sunny", ((DailyForecast) data.get()).description);
    }

    @Test
    public void pointForecastBasicDaysAreTheAskedNumber() throws Exception {
        VelocityWeatherAPI.requestPointForecastBasic(new LatLng(39.1, -94.6), 3, this::answer);
        await();
        assertEquals("Hot", ((List<DailyForecast>) data.get()).get(2).description);
    }

    @Test
    public void alertsAreThoseOverThePoint() throws Exception {
        // One alert covers (38.7, -94.3), with code TOR.
        VelocityWeatherAPI.requestAlerts(new LatLng(38.7, -94.3), this::answer);
        await();
        List<Alert> alerts = (List<Alert>) data.get();
        assertEquals(1, alerts.size());
        assertEquals("TOR", alerts.get(0).code);
    }

    @Test
    public void alertsOfATypeAreThoseOverThePoint() throws Exception {
        // The first argument narrows the alerts by type, and SVR is the first returned.
        VelocityWeatherAPI.requestAlerts("warning", new LatLng(39.0, -95.2), this::answer);
        await();
        assertEquals("SVR", ((List<Alert>) data.get()).get(0).code);
    }

    @Test
    public void buoyIsTheAskedStation() throws Exception {
        // Station 45007 is looked up by its identifier string.
        VelocityWeatherAPI.requestBuoy("45007", this::answer);
        await();
        Buoy buoy = (Buoy) data.get();
        assertEquals("South Michigan", buoy.name);
        assertEquals(15, buoy.temperature.value, 0);
    }

    @Test
    public void buoyTideIsKeptApartFromHumidity() throws Exception {
        final Path copy = AppHost.copyOfData();
        // Inserts relative_humidity 80 % and tide 1.5 ft right after the coordinates, so the test
        // can tell whether each value lands in its own field: 80 in relativeHumidity and 1.5 in
        // tide.
        AppHost.edit(copy.resolve("velocity/buoy.json"), "\"coordinates\": [-87.026, 42.674]}, ",
                "\"coordinates\": [-87.026, 42.674]}, \"relative_humidity\": {\"value\": 80, \"units\": \"%\"}, "
                        + "\"tide\": {\"value\": 1.5, \"units\": \"ft\"}, ");
        server.stop();
        server = StandInServer.start(copy);
        VelocityWeatherAPI.requestBuoy("45007", this::answer);
        await();
        Buoy buoy = (Buoy) data.get();
        assertEquals(80, buoy.relativeHumidity.value, 0);
        assertEquals(1.5, buoy.tide.value, 0);
    }

    @Test
    public void allBuoysAreListed() throws Exception {
        VelocityWeatherAPI.requestBuoys(this::answer);
        await();
        List<Buoy> buoys = (List<Buoy>) data.get();
        assertEquals(2, buoys.size());
        // Two buoys in the full list, South Michigan second.
        assertEquals("South Michigan", buoys.get(1).name);
    }

    @Test
    public void buoysAreThoseInTheBox() throws Exception {
        VelocityWeatherAPI.requestBuoys(new LatLng(45.0, -90.0), new LatLng(40.0, -80.0), this::answer);
        await();
        // In the box South Michigan comes first.
        assertEquals("South Michigan", ((List<Buoy>) data.get()).get(0).name);
    }

    @Test
    public void lightningStrikesAreThoseInTheBox() throws Exception {
        VelocityWeatherAPI.requestLightningStrikes(new LatLng(39.5, -95.0), new LatLng(38.5, -94.0), this::answer);
        await();
        List<LightningStrike> strikes = (List<LightningStrike>) data.get();
        assertEquals(2, strikes.size());
        // An intensity of -24 shows negative values are kept, and the date keeps its 250
        // milliseconds.
        assertEquals(-24, strikes.get(0).intensity);
        assertEquals(utc("2024-06-10T19:51:12.250Z"), strikes.get(0).date);
    }

    @Test
    public void lightningCountIsThatOfTheStrikesInTheBox() throws Exception {
        VelocityWeatherAPI.requestLightningStrikesCount(new LatLng(39.5, -95.0), new LatLng(38.5, -94.0), this::answer);
        await();
        // The boxed answer is compared with Integer 2 by equals, so a count delivered as a Long or
        // a Double would fail.
        assertEquals(2, data.get());
    }

    @Test
    public void nearestShipIsTheClosestReport() throws Exception {
        // Nearest ship to (42.0, -87.0): temperature 14, issued at 17:00Z.
        VelocityWeatherAPI.requestShip(new LatLng(42.0, -87.0), this::answer);
        await();
        Ship ship = (Ship) data.get();
        assertEquals(14, ship.temperature.value, 0);
        assertEquals(utc("2024-06-10T17:00:00Z"), ship.issueTime);
    }

    @Test
    public void allShipsAreListed() throws Exception {
        VelocityWeatherAPI.requestShips(this::answer);
        await();
        List<Ship> ships = (List<Ship>) data.get();
        assertEquals(2, ships.size());
        // In the full list the first ship is the one with temperature 18.
        assertEquals(18, ships.get(0).temperature.value, 0);
    }

    @Test
    public void shipsAreThoseInTheBox() throws Exception {
        VelocityWeatherAPI.requestShips(new LatLng(45.0, -90.0), new LatLng(40.0, -80.0), this::answer);
        await();
        assertEquals(14, ((List<Ship>) data.get()).get(0).temperature.value, 0);
    }

    @Test
    public void shipsAreThoseInTheRadius() throws Exception {
        // Radius 100 around (42.0, -70.0) keeps only the ship with temperature 18, leaving out the
        // one at 14.
        VelocityWeatherAPI.requestShips(new LatLng(42.0, -70.0), 100f, this::answer);
        await();
        assertEquals(1, ((List<?>) data.get()).size());
        assertEquals(18, ((List<Ship>) data.get()).get(0).temperature.value, 0);
    }

    @Test
    public void stormVectorsAreThoseOfTheAskedRadar() throws Exception {
        // Vectors of radar KEAX: two of them, A4 first at speed 35.
        VelocityWeatherAPI.requestStormVectors("KEAX", this::answer);
        await();
        List<StormVector> vectors = (List<StormVector>) data.get();
        assertEquals(2, vectors.size());
        assertEquals("A4", vectors.get(0).identifier);
        assertEquals(35, vectors.get(0).speed.value, 0);
    }

    @Test
    public void allStormVectorsAreListed() throws Exception {
        VelocityWeatherAPI.requestStormVectors(this::answer);
        await();
        // Three vectors without a filter.
        assertEquals(3, ((List<StormVector>) data.get()).size());
    }

    @Test
    public void stormVectorsAreThoseInTheRadius() throws Exception {
        VelocityWeatherAPI.requestStormVectors(new LatLng(39.2, -94.8), 80, this::answer);
        await();
        assertEquals(2, ((List<?>) data.get()).size());
        // Radius 80 around (39.2, -94.8) keeps two vectors, with B7 first.
        assertEquals("B7", ((List<StormVector>) data.get()).get(0).identifier);
    }

    @Test
    public void stormVectorsAreThoseInTheBox() throws Exception {
        VelocityWeatherAPI.requestStormVectors(new LatLng(39.5, -96.5), new LatLng(38.5, -95.0), this::answer);
        await();
        // The box from (39.5, -96.5) to (38.5, -95.0) has C2 first.
        assertEquals("C2", ((List<StormVector>) data.get()).get(0).identifier);
    }

    @Test
    public void sourceStormVectorsAreThoseOfTheSource() throws Exception {
        // The source-specific overloads return only that source's vectors; this one keeps two with
        // A4 first, while the other source's radius and radar variants below give B7 first.
        VelocityWeatherAPI.requestBaronStormVectors(this::answer);
        await();
        assertEquals(2, ((List<?>) data.get()).size());
        assertEquals("A4", ((List<StormVector>) data.get()).get(0).identifier);
    }

    @Test
    public void sourceStormVectorsAreThoseOfTheSourceInTheRadius() throws Exception {
        VelocityWeatherAPI.requestNWSStormVectors(new LatLng(39.1, -94.6), 100, this::answer);
        await();
        assertEquals("B7", ((List<StormVector>) data.get()).get(0).identifier);
    }

    @Test
    public void sourceStormVectorsAreThoseOfTheSourceInTheBox() throws Exception {
        VelocityWeatherAPI.requestBaronStormVectors(new LatLng(39.5, -95.0), new LatLng(38.5, -94.0), this::answer);
        await();
        assertEquals(1, ((List<?>) data.get()).size());
        // Box plus source narrows the result to one vector, A4.
        assertEquals("A4", ((List<StormVector>) data.get()).get(0).identifier);
    }

    @Test
    public void sourceStormVectorsAreThoseOfTheSourceAndRadar() throws Exception {
        VelocityWeatherAPI.requestNWSStormVectors("KEAX", this::answer);
        await();
        assertEquals("B7", ((List<StormVector>) data.get()).get(0).identifier);
    }

    @Test
    public void shearMarkerInstancesAreTheTimesOfTheMarkers() throws Exception {
        VelocityWeatherAPI.requestShearMarkerInstances(this::answer);
        await();
        // Three shear-marker instances.
        assertEquals(3, ((List<ShearMarker.Instance>) data.get()).size());
    }

    @Test
    public void localStormReportsAreThoseInTheBox() throws Exception {
        VelocityWeatherAPI.requestLocalStormReports(new LatLng(39.5, -95.0), new LatLng(38.5, -94.0), this::answer);
        await();
        assertEquals(2, ((List<?>) data.get()).size());
        assertEquals("Kansas City", ((List<LocalStormReport>) data.get()).get(0).city);
    }

    @Test
    public void tropicalConesAreThoseNoOlderThanAsked() throws Exception {
        // The int argument limits how old an item may be; with 24, one cone remains, ALBERTO with
        // two track points.
        VelocityWeatherAPI.requestTropicalCones(24, this::answer);
        await();
        List<TropicalCyclone.Cone> cones = (List<TropicalCyclone.Cone>) data.get();
        assertEquals(1, cones.size());
        assertEquals("ALBERTO", cones.get(0).name);
        assertEquals(2, cones.get(0).tropicalPoints.size());
    }

    @Test
    public void hurricaneHuntersAreThoseNoOlderThanAsked() throws Exception {
        VelocityWeatherAPI.requestHurricaneHunters(24, this::answer);
        await();
        List<HurricaneHunter> hunters = (List<HurricaneHunter>) data.get();
        assertEquals(2, hunters.size());
        assertEquals(2, hunters.get(0).hunterPoints.size());
        // The second hunter's first vortex report has a maximum temperature of 24.
        assertEquals(24, hunters.get(1).vortexReports.get(0).temperatureMax.value, 0);
    }

    @Test
    public void spaghettiPlotsAreThoseNoOlderThanAsked() throws Exception {
        VelocityWeatherAPI.requestSpaghettiPlots(24, this::answer);
        await();
        List<SpaghettiPlot> plots = (List<SpaghettiPlot>) data.get();
        assertEquals(2, plots.size());
        // The parsed model colour must equal the Android Color.RED int.
        assertEquals(android.graphics.Color.RED, plots.get(0).models.get(0).color);
        assertEquals(2, plots.get(0).models.get(0).points.size());
    }

    @Test
    public void tropicalHistoriesAreThoseNoOlderThanAsked() throws Exception {
        VelocityWeatherAPI.requestTropicalHistories(24, this::answer);
        await();
        List<TropicalCyclone.History> histories = (List<TropicalCyclone.History>) data.get();
        assertEquals(2, histories.size());
        assertEquals(2, histories.get(0).tropicalPoints.size());
        // The first track point of the first history has a maximum sustained wind of 40.
        assertEquals(40, histories.get(0).tropicalPoints.get(0).windMaxSustained.value, 0);
    }

    @Test
    public void nearestCityIsTheClosestPlace() throws Exception {
        // Nearest place to (38.9, -95.3): Lawrence, region KS.
        VelocityWeatherAPI.requestCities(new LatLng(38.9, -95.3), this::answer);
        await();
        Placemark place = ((List<Placemark>) data.get()).get(0);
        assertEquals("Lawrence", place.city);
        assertEquals("KS", place.regionCode);
    }

    @Test
    public void citiesByNameAreThoseOfTheNameInTheCountry() throws Exception {
        // Name plus country code: two places, the first in MO.
        VelocityWeatherAPI.requestCities("Kansas City", "US", this::answer);
        await();
        assertEquals(2, ((List<?>) data.get()).size());
        assertEquals("MO", ((List<Placemark>) data.get()).get(0).regionCode);
    }

    @Test
    public void citiesInTheShapeAreListed() throws Exception {
        // A four-corner polygon listed clockwise from the north-west; its east edge at -94.61 lies
        // just west of longitude -94.6.
        VelocityWeatherAPI.requestCities(java.util.Arrays.asList(new LatLng(39.5, -96.0), new LatLng(39.5, -94.61), new LatLng(38.5, -94.61), new LatLng(38.5, -96.0)), this::answer);
        await();
        assertEquals(2, ((List<?>) data.get()).size());
        assertEquals("Lawrence", ((List<Placemark>) data.get()).get(0).city);
    }

    @Test
    public void geocodeByZipGivesThePlaceOfTheZip() throws Exception {
        // The zip code is passed as an int.
        VelocityWeatherAPI.requestGeocodeByZip(64105, this::answer);
        await();
        Placemark place = ((List<Placemark>) data.get()).get(0);
        assertEquals("Kansas City", place.city);
        assertEquals("US", place.countryCode);
    }

    @Test
    public void geocodeByCityNameGivesEveryPlaceOfThatName() throws Exception {
        // Both places named Kansas City come back, with KS second.
        VelocityWeatherAPI.requestGeocodeByCityName("Kansas City", this::answer);
        await();
        List<Placemark> places = (List<Placemark>) data.get();
        assertEquals(2, places.size());
        assertEquals("KS", places.get(1).regionCode);
    }

    @Test
    public void geocodeByIpAddressGivesThePlaceOfTheCaller() throws Exception {
        // No location is passed; the place is the one the server returns for the caller.
        VelocityWeatherAPI.requestGeocodeByIpAddress(this::answer);
        await();
        assertEquals("Kansas City", ((List<Placemark>) data.get()).get(0).city);
    }

    @Test
    public void utcOffsetFollowsTheAskedDate() throws Exception {
        // A January date at this point gives -06:00 with zone America/Chicago, the offset outside
        // daylight saving time.
        VelocityWeatherAPI.requestUTCOffset(new LatLng(39.1, -94.6), utc("2024-01-10T12:00:00Z"), this::answer);
        await();
        UTCOffset offset = (UTCOffset) data.get();
        assertEquals("-06:00", offset.utcOffset);
        assertEquals("America/Chicago", offset.timeZone.getID());
    }

    @Test
    public void cwopOfAStationGivesItsCondition() throws Exception {
        VelocityWeatherAPI.requestCWOP("AR123", this::answer);
        await();
        Condition condition = (Condition) data.get();
        assertEquals("Overland Park", condition.station.name);
        // CWOP station AR123 is Overland Park, with relative humidity 51.
        assertEquals(51, condition.relativeHumidity.value, 0);
    }

    @Test
    public void cwopNearestIsThatOfTheClosestStation() throws Exception {
        // Nearest CWOP station to (39.0, -95.3) is Lawrence.
        VelocityWeatherAPI.requestCWOP(new LatLng(39.0, -95.3), this::answer);
        await();
        assertEquals("Lawrence", ((Condition) data.get()).station.name);
    }

    @Test
    public void cwopInTheRadiusIsThatOfTheClosestStation() throws Exception {
        // Within 50 of (39.1, -94.6) the closest station is Overland Park.
        VelocityWeatherAPI.requestCWOP(new LatLng(39.1, -94.6), 50f, this::answer);
        await();
        assertEquals("Overland Park", ((Condition) data.get()).station.name);
    }
}
