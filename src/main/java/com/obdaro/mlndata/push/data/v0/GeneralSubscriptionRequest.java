/*
 * Deprecated request body for general push registration, carrying an app key and a device token
 * that Gson writes under the keys "app_key" and "token". The private constructor means instances
 * come only from builder(): set the values on the Builder, then build() copies them into the new
 * object, and any value never set stays null.
 */
package com.obdaro.mlndata.push.data.v0;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"DefaultFileTemplate", "unused"})
@Deprecated
public class GeneralSubscriptionRequest {
    @Expose
    @SerializedName("app_key")
    private String appKey;
    @Expose
    @SerializedName("token")
    private String token;

    private GeneralSubscriptionRequest(Builder builder) {
        appKey = builder.appKey;
        token = builder.token;
    }

    public static Builder builder() {
        return new Builder();
    }

    /////////////////////////////////
    // GETTERS
    ////////////////////////////////
    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }

    public static final class Builder {
        private String appKey;
        private String token;

        private Builder() {
        }

        public Builder appKey(String val) {
            appKey = val;
            return this;
        }

        public Builder token(String val) {
            token = val;
            return this;
        }

        public GeneralSubscriptionRequest build() {
            return new GeneralSubscriptionRequest(this);
        }
    }
}
