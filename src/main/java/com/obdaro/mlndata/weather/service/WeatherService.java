/*
 * Builds weather request URLs from a separate host for each endpoint. It fetches current
 * conditions, daily forecasts and alerts through the network client and decodes each JSON response
 * with RxDataUtils.responseAsType. An alert response arrives as one AlertData, which
 * Alerts.EXTRACT_ALERTS flattens into separate Alert emissions. The forecast web page URL is only
 * built, not fetched, and is null when its inputs are missing.
 */
package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.weather.data.v1.Alert;
import com.obdaro.mlndata.weather.data.v1.AlertData;
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.data.v1.WeatherServiceConfig;
import com.obdaro.mlndata.weather.utils.Alerts;
import com.google.common.base.Strings;

import java.util.Locale;

import okhttp3.HttpUrl;

import rx.Observable;

/**
 * Weather data for a channel, each host from {@link WeatherServiceConfig}:
 * GET {currentConditionsHost}/v1/conditions/{channelId}?appId=, GET {dailyForecastHost}/v1/forecast/daily/{channelId}?appId=,
 * GET {weatherAlertsHost}/v1/alerts/{channelId}?appId=; web page {forecastWebpageHost}/forecast/{channelId}?appId=&units=&selector=.
 */
public class WeatherService {

    /**
     * Sent lower-cased as the units query value of the forecast page.
     */
    public enum Units {
        IMPERIAL,
        METRIC
    }

    private final OkNetwork network;
    private final WeatherServiceConfig config;
    /**
     * Added as the appId query parameter to every URL this class builds.
     */
    private final String appId;

    public WeatherService(final OkNetwork network, final WeatherServiceConfig config, final String appId) {
        this.network = network;
        this.config = config;
        this.appId = appId;
    }

    public Observable<CurrentConditionData> getCurrentConditions(final String channelId) {
        return network.getUrl(url(config.getCurrentConditionsHost(), "conditions", channelId).build().toString())
                .compose(RxDataUtils.responseAsType(CurrentConditionData.class));
    }

    public Observable<DailyForecastData> getDailyForecast(final String channelId) {
        return network.getUrl(url(config.getDailyForecastHost(), "forecast", "daily", channelId).build().toString())
                .compose(RxDataUtils.responseAsType(DailyForecastData.class));
    }

    public Observable<Alert> getAlertsForChannel(final String channelId) {
        return network.getUrl(url(config.getWeatherAlertsHost(), "alerts", channelId).build().toString())
                .compose(RxDataUtils.responseAsType(AlertData.class))
                .flatMap(Alerts.EXTRACT_ALERTS);
    }

    public String getForecastWebpageUrlForChannelId(final String channelId, final Units units, final boolean enableSelector) {
        if (Strings.isNullOrEmpty(channelId) || Strings.isNullOrEmpty(config.getForecastWebpageHost())) {
            return null;
        }
        HttpUrl base = HttpUrl.parse(config.getForecastWebpageHost());
        // HttpUrl.parse gives null for a host that is not an http or https URL, and the method
        // then also returns null.
        if (base == null) {
            return null;
        }
        return base.newBuilder()
                .addPathSegment("forecast")
                .addPathSegment(channelId)
                .addQueryParameter("appId", appId)
                .addQueryParameter("units", units.name().toLowerCase(Locale.US))
                .addQueryParameter("selector", String.valueOf(enableSelector))
                .build().toString();
    }

    private HttpUrl.Builder url(final String host, final String... segments) {
        // Each segment goes through addPathSegment, which percent-encodes it, so a channelId
        // containing a slash stays one segment after v1.
        HttpUrl.Builder builder = HttpUrl.parse(host).newBuilder().addPathSegment("v1");
        for (String segment : segments) {
            builder.addPathSegment(segment);
        }
        return builder.addQueryParameter("appId", appId);
    }
}
