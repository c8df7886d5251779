/*
 * Connection settings for the paywall service: API host, client id, resource id and client secret,
 * plus the login validity period in days kept by ServiceConfigData. Instances come from the public
 * constructor, from a package-private one that fixes the period, or from the Builder. The Builder
 * can start empty or be seeded from an existing instance. PianoVxService reads the host to build
 * its base URL, the id and secret for the token exchange, and the resource id for the access
 * check.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.support.ServiceConfigData;
import com.google.gson.annotations.SerializedName;

public class ConfigData extends ServiceConfigData {
    @SerializedName("host")
    private String host;
    @SerializedName("clientId")
    private String clientId;
    @SerializedName("resourceId")
    private String resourceId;
    @SerializedName("clientSecret")
    private String clientSecret;

    /**
     * Fields map to JSON keys of the same names, so a ConfigData can also be read straight from
     * JSON by Gson.
     */
    public ConfigData(int loginValidDurationDays, String host, String clientId, String resourceId, String clientSecret) {
        super(loginValidDurationDays);
        this.host = host;
        this.clientId = clientId;
        this.resourceId = resourceId;
        this.clientSecret = clientSecret;
    }

    /**
     * Package-private shortcut that fixes the login validity at 100 days.
     */
    ConfigData(String host, String clientId, String resourceId, String clientSecret) {
        this(100, host, clientId, resourceId, clientSecret);
    }

    private ConfigData(Builder builder) {
        super(builder.loginValidDurationDays);
        this.host = builder.host;
        this.clientId = builder.clientId;
        this.resourceId = builder.resourceId;
        this.clientSecret = builder.clientSecret;
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    /**
     * Copies host, clientId, resourceId and clientSecret but not loginValidDurationDays, so the
     * copy is built with 0 days unless loginValidDurationDays is set again.
     */
    public static Builder newBuilder(ConfigData copy) {
        Builder builder = new Builder();
        builder.host = copy.host;
        builder.clientId = copy.clientId;
        builder.resourceId = copy.resourceId;
        builder.clientSecret = copy.clientSecret;
        return builder;
    }

    public String getHost() {
        return host;
    }

    public String getClientId() {
        return clientId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public static final class Builder {
        /**
         * Defaults to 0 when never set, because build hands the value straight to the superclass.
         */
        private int loginValidDurationDays;
        private String host;
        private String clientId;
        private String resourceId;
        private String clientSecret;

        private Builder() {
        }

        public Builder loginValidDurationDays(int val) {
            loginValidDurationDays = val;
            return this;
        }

        public Builder host(String val) {
            host = val;
            return this;
        }

        public Builder clientId(String val) {
            clientId = val;
            return this;
        }

        public Builder resourceId(String val) {
            resourceId = val;
            return this;
        }

        public Builder clientSecret(String val) {
            clientSecret = val;
            return this;
        }

        /**
         * No field is checked; any string left unset stays null in the built config.
         */
        public ConfigData build() {
            return new ConfigData(this);
        }
    }
}
