/*
 * A signed-in user: id, name, auth token and the AuthData grant.
 */
package com.obdaro.paywall;

public interface PaywallUser {

    AuthData getAuthData();

    String getAuthToken();

    String getId();

    String getName();
}
