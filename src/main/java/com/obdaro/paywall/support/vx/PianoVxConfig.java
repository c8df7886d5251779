/*
 * Paywall configuration for this service, pairing its ConfigData with a MeterPolicy. The
 * constructor is private, so instances come only from the Builder.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

public class PianoVxConfig extends PaywallConfig {

    private static final String SERVICE_NAME = "pianovx";

    private ConfigData data;
    /**
     * Public as well as returned by getPolicy; the Builder supplies its value at build time.
     */
    public MeterPolicy policy;

    public ConfigData getData() {
        return data;
    }

    public MeterPolicy getPolicy() {
        return policy;
    }

    private PianoVxConfig(Builder builder) {
        this.data = builder.data;
        this.policy = builder.policy;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private ConfigData data;
        private MeterPolicy policy;

        private Builder() {
        }

        public Builder data(ConfigData val) {
            data = val;
            return this;
        }

        public Builder policy(MeterPolicy val) {
            policy = val;
            return this;
        }

        /**
         * Either value may be left null; nothing is validated.
         */
        public PianoVxConfig build() {
            return new PianoVxConfig(this);
        }
    }
}
