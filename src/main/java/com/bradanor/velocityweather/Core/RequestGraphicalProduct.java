package com.bradanor.velocityweather.Core;

import com.obdaro.mlndata.network.HostRedirectInterceptor;

import java.util.Locale;

/**
 * One image product at one instance: its map tiles are
 * {@code tms/1.0.0/CODE+CONFIG+TIME[+FORECAST_TIME]/Z/X/Y.png} on the API host, signed (and sent
 * to the stand-in when one is set, as the map fetches them itself).
 */
public class RequestGraphicalProduct {

    private final String productCode;
    private final String productConfig;
    private final String time;
    private final String forecastTime;

    public RequestGraphicalProduct(final String productCode, final String productConfig, final String time, final String forecastTime) {
        this.productCode = productCode;
        this.productConfig = productConfig;
        this.time = time;
        this.forecastTime = forecastTime;
    }

    public String getForecastTime() {
        return forecastTime;
    }

    /** The signed URL of a tile (TMS rows count from the south), or null when no key is set. */
    public String getTileUrl(final int x, final int y, final int zoom) {
        String product = productCode + "+" + productConfig + "+" + time + (forecastTime != null ? "+" + forecastTime : "");
        try {
            return HostRedirectInterceptor.redirect(APIClient.getInstance().signedUrl(String.format(Locale.US, "tms/1.0.0/%s/%d/%d/%d.png",
                    product, zoom, x, (1 << zoom) - 1 - y), ""));
        } catch (Exception e) {
            return null;
        }
    }
}
