/*
 * Immutable pair of the items counted so far and the meter's limit, stored as given with no
 * checks.
 */
package com.obdaro.paywall.meter;

public class MeterStatus {
    private final int count;
    private final int limit;

    public MeterStatus(final int count, final int limit) {
        this.count = count;
        this.limit = limit;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }
}
