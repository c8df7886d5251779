/*
 * Authentication contract in which the caller supplies a username and password directly and gets
 * back a PaywallAuthorization.
 */
package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

public interface BasicAuthenticationService extends AuthenticationService {
    public PaywallAuthorization authorize(String username, String password);
}
