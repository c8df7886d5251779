/*
 * Helpers that read across all channels of a channel manager.
 */
package com.obdaro.mlndata.channels.utils;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;

public enum ChannelUtils {
    ;

    /**
     * Returns true at the first channel whose user config has push on, and false when there are no
     * channels. Unlike the alert service, it does not require the channel to have a feed.
     */
    public static boolean anyChannelHasPushOptedIn(final ChannelManager<? extends ContentChannel> manager) {
        for (ContentChannel channel : manager.getAllChannels()) {
            if (manager.getConfig(channel.getChannelId()).isUserPush()) {
                return true;
            }
        }
        return false;
    }
}
