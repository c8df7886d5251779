/*
 * Finds channels of a kind near a latitude and longitude, emitting them as an Observable.
 */
package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

public interface ChannelGeoLookup<T extends ContentChannel> {
    Observable<T> lookupChannelByGeo(double latitude, double longitude);
}
