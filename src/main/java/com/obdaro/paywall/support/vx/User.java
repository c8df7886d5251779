/*
 * Paywall user for this service, wrapping the profile from the access check, the bearer token and
 * the current AuthData. The Builder sets only the profile and token, so a freshly built User has
 * null AuthData until the package-private setter stamps it. Name and id are derived from the
 * profile on each call.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;

public class User implements PaywallUser {
    private UserData user;
    private String authToken;
    private AuthData authData;

    private User(Builder builder) {
        this.user = builder.user;
        this.authToken = builder.token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public AuthData getAuthData() {
        return authData;
    }

    /**
     * Package-private, so only code in this package, such as PianoVxService, can attach
     * authorization.
     */
    void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    public UserData getUser() {
        return user;
    }

    @Override
    public String getName() {
        // With a profile present, a missing part appears as the text "null"; firstName "X" with no
        // lastName gives "X null".
        return user == null
                ? null
                : user.firstName + " " + user.lastName;
    }

    @Override
    public String getId() {
        return user == null
                ? null
                : user.uid;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    public static final class Builder {
        private UserData user;
        private String token;

        private Builder() {
        }

        public Builder user(UserData val) {
            user = val;
            return this;
        }

        public Builder authToken(String val) {
            token = val;
            return this;
        }

        public User build() {
            return new User(this);
        }
    }
}
