/*
 * Tests WeatherService against a StandInServer on stubs/data: the current conditions of one
 * channel, the alerts of two channels and the forecast page URL. All four hosts in the config are
 * set to one value, and the app id 2924 given to the constructor appears in the page URL.
 */
package com.obdaro.mlndata.weather.service;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.data.v1.Alert;
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.data.v1.WeatherServiceConfig;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private static final String HOST = "https://weather-api.provider.example";

    private StandInServer server;
    private WeatherService service;

    @Before
    public void setUp() {
        server = StandInServer.start(Paths.get("stubs/data"));
        final OkNetwork network = MobileLocalNews.getNetworkService();
        // Gson fills the config by its serialized field names, so a misspelt key would leave that
        // host null rather than fail.
        final WeatherServiceConfig config = new Gson().fromJson("{\"dailyForecastHost\":\"" + HOST
                + "\",\"currentConditionsHost\":\"" + HOST + "\",\"weatherAlertsHost\":\"" + HOST
                + "\",\"forecastWebpageHost\":\"" + HOST + "\"}", WeatherServiceConfig.class);
        service = new WeatherService(network, config, "2924");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void currentConditionsComeFromTheChannelsData() {
        final CurrentConditionData data = service.getCurrentConditions("wx-66044").toBlocking().single();
        assertEquals("Lawrence, KS", data.getLocation().getName());
        // 75 F is 23.9 C, inside the 0.5 delta of 24, so both units describe the same reading.
        assertEquals(75, data.getTemperature().tempForUnit(WeatherService.Units.IMPERIAL), 0.5);
        assertEquals(24, data.getTemperature().tempForUnit(WeatherService.Units.METRIC), 0.5);
        assertEquals("Sunny", data.getConditions().getLabel());
    }

    @Test
    public void alertsOfTheChannel() {
        // toList gathers every emitted alert; a channel with none must complete empty, not with an
        // error, for the isEmpty check below.
        final List<Alert> alerts = service.getAlertsForChannel("wx-64105").toList().toBlocking().single();
        assertEquals(1, alerts.size());
        assertEquals("Severe Thunderstorm Watch", alerts.get(0).getTitle());
        assertTrue(service.getAlertsForChannel("wx-66044").isEmpty().toBlocking().single());
    }

    @Test
    public void forecastPageUrlCarriesChannelAndUnits() {
        // The URL is the host, /forecast/ and the channel id, then appId, the unit in lower case
        // and the selector flag as query parameters.
        assertEquals(HOST + "/forecast/wx-64105?appId=2924&units=metric&selector=false",
                service.getForecastWebpageUrlForChannelId("wx-64105", WeatherService.Units.METRIC, false));
        // An empty channel id gives null instead of a URL.
        assertEquals(null, service.getForecastWebpageUrlForChannelId("", WeatherService.Units.METRIC, false));
    }
}
