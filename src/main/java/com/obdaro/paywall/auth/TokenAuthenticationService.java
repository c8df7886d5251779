/*
 * Redirect-based authentication contract: a login URL, the host its redirect lands on, and a
 * method that turns the redirected URI into a PaywallAuthorization.
 */
package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

public interface TokenAuthenticationService extends AuthenticationService {
    public String getAuthenticateUrl();
    public String getRedirectHost();
    public PaywallAuthorization processResponseForAuthorization(String uri);
}
