/*
 * Builds an immutable channel from a ContentChannelData record, mapping its raw type string to a
 * ChannelType and rejecting records without an id. Equality and hashing use only the channel id
 * and accept any ContentChannel implementation, so the id is the channel's identity in sets, maps
 * and list searches. toStringHelper returns the Guava helper rather than a string, so subclasses
 * can add their own fields before rendering.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.data.ContentChannelData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

public class BaseContentChannel implements ContentChannel {

    private final ChannelType type;
    private final String name;
    private final String channelId;
    private final boolean pushEnabled;
    private final String channelFeed;

    public BaseContentChannel(ContentChannelData data) {
        // A null, empty or unrecognised type string becomes UNKNOWN rather than causing a failure.
        type = ChannelType.parse(data.getType());
        name = data.getName();
        channelId = data.getId();
        pushEnabled = data.hasPush();
        channelFeed = data.getFeedUrl();

        // Runs after every field is assigned and throws IllegalStateException for a null or empty
        // id, because equals, hashCode and the id-keyed caches rely on it.
        Preconditions.checkState(!Strings.isNullOrEmpty(channelId),
                "Invalid channel, channel must have an id");
    }

    @Override
    public ChannelType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    @Override
    public String getChannelFeed() {
        return channelFeed;
    }

    @Override
    public boolean equals(Object obj) {
        // Matches by id alone against any ContentChannel, so two different implementations that
        // both carry id "42" are equal.
        return obj != null && obj instanceof ContentChannel
                && Objects.equals(getChannelId(), ((ContentChannel) obj).getChannelId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getChannelId());
    }

    /**
     * Public so subclasses can chain extra add calls onto the same helper.
     */
    public MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("channelId", getChannelId())
                .add("channelFeed", getChannelFeed())
                .add("name", getName())
                .add("type", getType())
                .add("pushEnabled", isPushEnabled());

    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }

}
