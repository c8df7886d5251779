/*
 * Describes the user an event concerns, with an id, email, IP address and username, each written
 * out only when set. The two static starters cover the cases of knowing only an id or only an
 * address, and the chained setters fill in or overwrite the rest.
 */
package com.obdaro.sentry.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue", "SameParameterValue"})
public class SentryUser {
    public static final String KEYNAME = "user";
    @Expose
    String id;
    @Expose
    String email;
    @Expose
    @SerializedName("ip_address")
    String ipAddress;
    @Expose
    String username;

    public static SentryUser withId(String id) {
        SentryUser user = new SentryUser();
        user.id = id;
        return user;
    }

    public static SentryUser withIpAddress(String ipAddress) {
        SentryUser user = new SentryUser();
        user.ipAddress = ipAddress;
        return user;
    }

    public SentryUser id(String id) {
        this.id = id;
        return this;
    }

    public SentryUser email(String email) {
        this.email = email;
        return this;
    }

    public SentryUser ipAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public SentryUser username(String username) {
        this.username = username;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUsername() {
        return username;
    }

}
