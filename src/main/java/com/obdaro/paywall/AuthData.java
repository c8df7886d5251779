package com.obdaro.paywall;

import com.google.gson.annotations.SerializedName;

/**
 * When a user was granted access; a user with no grant time is not authorized.
 */
public class AuthData {
    @SerializedName("authorizedAt")
    private final long authorizedAt;

    private AuthData(final long authorizedAt) {
        this.authorizedAt = authorizedAt;
    }

    public static AuthData createAuthAt(final long time) {
        return new AuthData(time);
    }

    public long getAuthorizedAt() {
        return authorizedAt;
    }

    public boolean isAuthorized() {
        return authorizedAt > 0;
    }
}
