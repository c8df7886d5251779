/*
 * Lists the radar map layers, each with the product id sent in requests and whether it is flagged
 * as a forecast layer.
 */
package com.obdaro.mlndata.radar.service;

public enum RadarLayer {
    RADAR("radar", false),
    SAT("satellite", false),
    PRECIP_24HR("precip24hr", false),
    SNOW_24HR("snow24hr", false),
    CLOUDS("clouds", true),
    DEWPOINT("dewpoint", true),
    /**
     * Ids are matched as written, including camel case such as feelsLike.
     */
    FEELS_LIKE("feelsLike", true),
    TEMP("temp", true),
    UV("uv", true),
    WINDSPEED("windSpeed", true);

    private final String id;
    private final boolean forecast;

    RadarLayer(final String id, final boolean forecast) {
        this.id = id;
        this.forecast = forecast;
    }

    public String getId() {
        return id;
    }

    public boolean isForecast() {
        return forecast;
    }
}
