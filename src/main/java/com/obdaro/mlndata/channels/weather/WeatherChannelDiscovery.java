/*
 * Looks up weather channels on one channel host over HTTP, by id, by location and by name. The
 * constructor builds a base URL once, with path v1/channels and the appId query. Each lookup
 * copies that base, adds its own path segment or query parameters, fetches the URL with OkNetwork
 * and parses the JSON with Gson. List answers are flattened to one emission per channel. Every
 * parsed record passes through TO_CHANNEL, which wraps it in a WeatherChannel that keeps its
 * coordinates.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.BaseContentChannel;
import com.obdaro.mlndata.channels.data.ContentChannelData;
import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import okhttp3.HttpUrl;

import rx.Observable;
import rx.functions.Func1;

/**
 * Finds weather channels on the channel host: GET {host}/v1/channels?appId=&lat=&lon= (nearest first),
 * GET {host}/v1/channels?appId=&name= and GET {host}/v1/channels/{id}?appId=.
 */
public class WeatherChannelDiscovery implements ChannelIdLookup<WeatherContentChannel>,
        ChannelGeoLookup<WeatherContentChannel>, ChannelNameLookup<WeatherContentChannel> {

    private final OkNetwork network;
    /**
     * HttpUrl is immutable and newBuilder works on a copy, so lookups never change this base and
     * can run side by side.
     */
    private final HttpUrl channelsUrl;

    public WeatherChannelDiscovery(final OkNetwork network, final String host, final String appId) {
        this.network = network;
        // The host must be a full http or https URL; otherwise HttpUrl.parse gives null and the
        // chained call throws.
        this.channelsUrl = HttpUrl.parse(host).newBuilder()
                .addPathSegment("v1")
                .addPathSegment("channels")
                .addQueryParameter("appId", appId)
                .build();
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelById(final String channelId) {
        // addPathSegment percent-encodes the id, so an id such as a/b stays one segment, a%2Fb,
        // instead of adding a path level. The answer is parsed as a single channel object, not a
        // list.
        return network.getUrl(channelsUrl.newBuilder().addPathSegment(channelId).build().toString())
                .compose(RxDataUtils.responseAsType(WeatherChannelData.class))
                .map(TO_CHANNEL);
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelByGeo(final double latitude, final double longitude) {
        // The coordinates go into the query as String.valueOf text; for example, 40.5 becomes
        // lat=40.5.
        return lookupList(channelsUrl.newBuilder()
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lon", String.valueOf(longitude))
                .build());
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelByName(final String name) {
        // HttpUrl encodes the name, so spaces and symbols in it are safe in the query.
        return lookupList(channelsUrl.newBuilder().addQueryParameter("name", name).build());
    }

    /**
     * Shared by the location and name lookups. The answer must be a JSON array of channels, and an
     * empty array completes without emitting.
     */
    private Observable<WeatherContentChannel> lookupList(final HttpUrl url) {
        return network.getUrl(url.toString())
                .compose(RxDataUtils.responseAsType(WeatherChannelData[].class))
                .flatMap(new Func1<WeatherChannelData[], Observable<WeatherChannelData>>() {
                    @Override
                    public Observable<WeatherChannelData> call(final WeatherChannelData[] channels) {
                        return Observable.from(channels);
                    }
                })
                .map(TO_CHANNEL);
    }

    /**
     * Stateless, so one instance serves every lookup.
     */
    private static final Func1<WeatherChannelData, WeatherContentChannel> TO_CHANNEL =
            new Func1<WeatherChannelData, WeatherContentChannel>() {
                @Override
                public WeatherContentChannel call(final WeatherChannelData data) {
                    return new WeatherChannel(data);
                }
            };

    /**
     * Adds the lat and lon keys to the base channel fields. Missing coordinates stay at 0.0.
     */
    static class WeatherChannelData extends ContentChannelData {
        @SerializedName("lat") @Expose
        private double latitude;
        @SerializedName("lon") @Expose
        private double longitude;
    }

    /**
     * Captures the coordinates at construction, so later reads do not touch the parsed record.
     */
    private static class WeatherChannel extends BaseContentChannel implements WeatherContentChannel {
        private final double latitude;
        private final double longitude;

        WeatherChannel(final WeatherChannelData data) {
            super(data);
            latitude = data.latitude;
            longitude = data.longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }
    }
}
