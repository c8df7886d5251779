/*
 * Contract for adding or removing a push token on a named channel, each call returning an RxJava
 * Observable of the server's reply; ChannelSubscriptionException is the checked error the
 * implementation here wraps failures in.
 */
package com.obdaro.mlndata.push.service;

import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;

import rx.Observable;

public interface ChannelPushService {
    Observable<PushSubscriptionResponse> subscribeToChannel(final String token, String channeId);

    Observable<PushSubscriptionResponse> unsubscribeToChannel(final String token, String channeId);

    class ChannelSubscriptionException extends Exception {
        public ChannelSubscriptionException(String msg) {
            super(msg);
        }

        public ChannelSubscriptionException(String msg, Throwable t) {
            super(msg, t);
        }
    }
}
