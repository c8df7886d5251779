package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterPolicy;

/**
 * The configuration of a paywall service and of its meter.
 */
public abstract class PaywallConfig {

    public abstract MeterPolicy getPolicy();
}
