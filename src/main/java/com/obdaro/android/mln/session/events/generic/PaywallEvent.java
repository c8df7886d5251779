/*
 * Describes paywall progress as an analytics event in the fixed category "Paywall", with both the
 * action text and the label taken from a Status value.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.google.common.base.Optional;

/**
 * Recorded when the paywall meter runs out and at each step of the paywall login.
 */
public class PaywallEvent extends BaseEvent implements GoogleAnalyticsEvent {

    public enum Status {
        LIMIT("Meter Limit Reached"),
        PROMPTED("Login Prompted"),
        SUCCESS("Login Succeeded"),
        FAILURE("Login Failed");

        /**
         * Readable text sent as the event action, while the label uses the constant's name, so
         * PROMPTED gives action "Login Prompted" and label "PROMPTED".
         */
        private final String action;

        Status(final String action) {
            this.action = action;
        }
    }

    private final Status status;

    public PaywallEvent(final long timestamp, final Status status) {
        super(timestamp);
        this.status = status;
    }

    @Override
    public String getEventAction() {
        return status.action;
    }

    @Override
    public String getEventCategory() {
        return "Paywall";
    }

    @Override
    public String getEventLabel() {
        return status.name();
    }

    @Override
    public Optional<Long> getEventValue() {
        // Paywall events carry no numeric value.
        return Optional.absent();
    }
}
