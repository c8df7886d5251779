/*
 * Immutable snapshot of a paywall, fixed when constructed: whether it is enabled, whether a user
 * is signed in, and a MeterStatus with the counted items and the limit.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;

public class PaywallStatus {
    private final boolean paywallEnabled;
    private final boolean userAuthorized;
    private final MeterStatus meterStatus;

    public PaywallStatus(final boolean paywallEnabled, final boolean userAuthorized, final MeterStatus meterStatus) {
        this.paywallEnabled = paywallEnabled;
        this.userAuthorized = userAuthorized;
        this.meterStatus = meterStatus;
    }

    public boolean isPaywallEnabled() {
        return paywallEnabled;
    }

    public boolean isUserAuthorized() {
        return userAuthorized;
    }

    public MeterStatus getMeterStatus() {
        return meterStatus;
    }
}
