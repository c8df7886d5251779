/*
 * Immutable per-channel user settings. It holds only a push opt-in, set through Builder.
 */
package com.obdaro.mlndata.channels.users;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.Expose;

public class UserChannelConfig {
    /**
     * The Builder's boolean starts false, so the default config has push off.
     */
    public static final UserChannelConfig DEFAULT = new Builder().build();

    @Expose
    private final boolean userPush;

    private UserChannelConfig(final Builder builder) {
        this.userPush = builder.userPush;
    }

    public boolean isUserPush() {
        return userPush;
    }

    /**
     * Returns a builder seeded with this config's values, so a caller can change one field and
     * build a new instance while this one stays unchanged.
     */
    public Builder newBuilder() {
        return new Builder().setUserPush(userPush);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("userPush", userPush).toString();
    }

    public static class Builder {
        private boolean userPush;

        public Builder setUserPush(final boolean userPush) {
            this.userPush = userPush;
            return this;
        }

        public UserChannelConfig build() {
            return new UserChannelConfig(this);
        }
    }
}
