package com.obdaro.paywall;

/**
 * The outcome of a sign-in attempt.
 */
public interface PaywallAuthorization {

    enum Status {
        AUTHORIZED,
        UNAUTHORIZED,
        ERROR
    }

    Status getStatus();

    String getMessage();
}
