/*
 * Holds the app key, platform, token and channel id of a push subscription request, built only
 * through its Builder and not changeable afterwards. Gson writes the fields marked @Expose, using
 * app_key and channel_id as the JSON names of the two renamed ones.
 */
package com.obdaro.mlndata.push.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushSubscriptionData {
    @Expose
    @SerializedName("app_key")
    private final String appKey;
    @Expose
    private final String platform;
    @Expose
    private final String token;
    @Expose
    @SerializedName("channel_id")
    private final String channelId;

    /**
     * Copies the builder's current values, so later builder calls do not change an object already
     * built; values never set stay null.
     */
    private PushSubscriptionData(final Builder builder) {
        appKey = builder.appKey;
        platform = builder.platform;
        token = builder.token;
        channelId = builder.channelId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String appKey;
        private String platform;
        private String token;
        private String channelId;

        private Builder() {
        }

        public Builder appKey(final String val) {
            appKey = val;
            return this;
        }

        public Builder platform(final String val) {
            platform = val;
            return this;
        }

        public Builder token(final String val) {
            token = val;
            return this;
        }

        public Builder channelId(final String val) {
            channelId = val;
            return this;
        }

        /**
         * Can be called more than once; each call gives a new object holding the values set so
         * far.
         */
        public PushSubscriptionData build() {
            return new PushSubscriptionData(this);
        }
    }
}
