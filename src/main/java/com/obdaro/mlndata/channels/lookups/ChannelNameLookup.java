/*
 * Finds channels of a kind by name, emitting them as an Observable.
 */
package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

public interface ChannelNameLookup<T extends ContentChannel> {
    Observable<T> lookupChannelByName(String name);
}
