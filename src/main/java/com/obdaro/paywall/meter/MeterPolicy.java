package com.obdaro.paywall.meter;

import com.google.gson.annotations.SerializedName;

/**
 * How many items a reader may open before the paywall asks for a subscription.
 */
public class MeterPolicy {
    @SerializedName("limit")
    private int limit;

    public MeterPolicy(final int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
