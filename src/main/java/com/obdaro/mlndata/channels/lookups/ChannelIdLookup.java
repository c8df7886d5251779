/*
 * Resolves a channel of a kind from its id, emitting it as an Observable.
 */
package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

public interface ChannelIdLookup<T extends ContentChannel> {
    Observable<T> lookupChannelById(String channelId);
}
