/*
 * Fetches the series description for one radar layer through OkNetwork and parses the body into
 * RadarServiceData. It then turns that layer's series into a RadarLayerSequence rooted at the same
 * base URL. Nothing is requested until the returned Observable is subscribed.
 */
package com.obdaro.mlndata.radar.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.radar.data.RadarLayerData;
import com.obdaro.mlndata.radar.data.RadarServiceData;
import com.obdaro.mlndata.radar.layer.RadarLayerSequence;
import com.obdaro.mlndata.utils.RxDataUtils;

import okhttp3.HttpUrl;

import rx.Observable;
import rx.functions.Func1;

/**
 * Frame lists from GET {BASE_URL}/series?products={layer id} ("seriesInfo" by layer id); frame tiles are
 * {BASE_URL}/tile/{layer id}?ts=..[&fts=..]&xyz=x:y:z (see RadarLayerSequence).
 */
public class WeatherDotComRadarService implements RadarService {
    static final HttpUrl BASE_URL = HttpUrl.parse("https://api.weather.com/v2/TileServer");

    private final OkNetwork network;

    public WeatherDotComRadarService(final OkNetwork network) {
        this.network = network;
    }

    @Override
    public Observable<RadarLayerSequence> getRadarSequence(final RadarLayer layer) {
        final String url = BASE_URL.newBuilder()
                .addPathSegment("series")
                .addQueryParameter("products", layer.getId())
                .build().toString();
        return network.getUrl(url)
                .compose(RxDataUtils.responseAsType(RadarServiceData.class))
                .map(new Func1<RadarServiceData, RadarLayerSequence>() {
                    @Override
                    public RadarLayerSequence call(final RadarServiceData data) {
                        // The answer is keyed by layer id. A missing series becomes an
                        // IllegalStateException, which RxJava's map delivers to the subscriber as
                        // onError.
                        final RadarLayerData layerData = data.getRadarSeries(layer.getId());
                        if (layerData == null) {
                            throw new IllegalStateException("No series for radar layer " + layer.getId());
                        }
                        return RadarLayerSequence.create(BASE_URL, layer, layerData);
                    }
                });
    }
}
