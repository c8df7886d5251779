/*
 * Carries the subscribed flag of a push subscription answer; it stays false when the JSON omits
 * it.
 */
package com.obdaro.mlndata.push.data.v1;

import com.google.gson.annotations.Expose;

public class PushSubscriptionResponse {
    @Expose
    private boolean subscribed;

    public boolean getSubscribed() {
        return subscribed;
    }
}
