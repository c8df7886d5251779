/*
 * Sign-in outcome built through a fluent builder: a status, an optional message and the signed-in
 * user, if any. The private constructor copies the builder's three fields once, so later builder
 * calls do not change an object that is already built.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;

public class PaywallAuthData implements PaywallAuthorization {
    private final String message;
    private final Optional<PaywallUser> userOptional;
    private final Status status;

    private PaywallAuthData(final Builder builder) {
        this.message = builder.message;
        this.userOptional = builder.userOptional;
        this.status = builder.status;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public Optional<PaywallUser> getUserOptional() {
        return userOptional;
    }

    public static final class Builder {
        private String message;
        /**
         * Defaults to absent, so a result built without a user reports no user instead of null.
         * Status and message stay null unless they are set.
         */
        private Optional<PaywallUser> userOptional = Optional.absent();
        private Status status;

        private Builder() {
        }

        public Builder message(final String val) {
            message = val;
            return this;
        }

        public Builder userOptional(final Optional<PaywallUser> val) {
            userOptional = val;
            return this;
        }

        public Builder status(final Status val) {
            status = val;
            return this;
        }

        public PaywallAuthData build() {
            return new PaywallAuthData(this);
        }
    }
}
