/*
 * Operations on a user's positioned list of channels of one kind, with a user config for each
 * channel id. The alert service and ChannelUtils read channels and configs through it.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.users.UserChannelConfig;

import java.util.List;

public interface ChannelManager<T extends ContentChannel> {
    void setChannelConfig(T channel, UserChannelConfig config);

    void moveChannel(String channelId, int position);

    void removeChannel(String channelId);

    UserChannelConfig getConfig(String channelId);

    boolean isChannelCached(String channelId);

    T getChannel(String channelId);

    List<T> getAllChannels();

    int getIndexOfChannel(String channelId);
}
