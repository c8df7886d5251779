package com.obdaro.paywall;

/**
 * Meters the items a reader opens and tells whether a subscriber is signed in.
 */
public interface Paywall {

    PaywallStatus getStatus();

    PaywallResponse requestItemAccess(String itemId);

    AuthenticationService getAuthenticationService();
}
