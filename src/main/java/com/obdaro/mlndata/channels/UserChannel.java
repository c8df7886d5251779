/*
 * Holds the persisted per-user record of a channel id, the channel type name and its
 * configuration. The @Expose annotations mark the fields that Gson serializes when it is set to
 * require them. Equality and hashing depend on the id alone. Because of this, a list of records
 * can be searched with a probe that carries only the id, as
 * GenericChannelManager.getIndexOfChannel does.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.google.common.base.MoreObjects;
import com.google.gson.annotations.Expose;

import java.util.Objects;

public class UserChannel {

    @Expose
    private final String channelId;
    @Expose
    private final String channelType;
    @Expose
    private final UserChannelConfig config;

    /**
     * Performs no validation; GenericChannelManager passes a null type and config when building
     * its search probes.
     */
    public UserChannel(String channelId, String channelType, UserChannelConfig config) {
        this.channelId = channelId;
        this.channelType = channelType;
        this.config = config;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelType() {
        return channelType;
    }

    public UserChannelConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("channelId", getChannelId())
                .add("type", getChannelType())
                .add("config", getConfig()).toString();
    }

    @Override
    public boolean equals(Object obj) {
        // The receiver's id is dereferenced, so equals needs a non-null id on this side.
        return obj != null && obj instanceof UserChannel
                && getChannelId().equals(((UserChannel) obj).getChannelId());
    }

    @Override
    public int hashCode() {
        // Uses only the id, which keeps the hash consistent with equals.
        return Objects.hashCode(getChannelId());
    }

}
