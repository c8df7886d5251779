/*
 * Maps wire content-type codes to enum constants, with parse scanning every constant for an exact
 * code match and falling back to UNKNOWN.
 */
package com.obdaro.mlndata.channels;

import com.google.common.base.Strings;

public enum ChannelType {

    WEATHER("wx"),
    UNKNOWN("UNKNOWN CHANNEL TYPE");

    private final String contentType;

    ChannelType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Comparison is case-sensitive, so "wx" gives WEATHER but "WX" gives UNKNOWN.
     */
    static ChannelType parse(String contentType) {
        ChannelType result = UNKNOWN;
        if (!Strings.isNullOrEmpty(contentType)) {
            for (ChannelType channelType : ChannelType.values()) {
                if (contentType.equals(channelType.contentType)) {
                    result = channelType;
                    break;
                }
            }
        }
        return result;
    }

}
