/*
 * Declares subscribe and unsubscribe calls for general push by device token, each emitting the
 * server's success answer through an Observable.
 */
package com.obdaro.mlndata.push.service;

import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;

import rx.Observable;

@Deprecated
public interface GeneralPushService {
    Observable<GeneralSubscriptionResponse> subscribeToGeneral(String token);

    Observable<GeneralSubscriptionResponse> unsubscribeFromGeneral(String token);
}
