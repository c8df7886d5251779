/*
 * Read-only view of a channel's type, name, id, push flag and feed address.
 */
package com.obdaro.mlndata.channels;

public interface ContentChannel {
    ChannelType getType();
    String getName();
    String getChannelId();
    boolean isPushEnabled();
    String getChannelFeed();

}
