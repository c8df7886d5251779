/*
 * A member-less enum used as a static holder for RxJava functions over ContentChannel, meant to be
 * passed to Observable.filter and Observable.map. The id and name filters validate their argument
 * as soon as they are created, so a null or empty value throws IllegalStateException before any
 * channel is tested. The type and push filters take any value.
 */
package com.obdaro.mlndata.channels;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;

import rx.functions.Func1;

public enum ContentChannels {
    ;

    public static Func1<ContentChannel, Boolean> filterByType(final ChannelType type) {
        return new Func1<ContentChannel, Boolean>() {
            @Override
            public Boolean call(ContentChannel channel) {
                // Compares the channel's own type against the argument, so a null argument matches
                // no channel.
                return channel.getType().equals(type);
            }
        };
    }

    public static Func1<ContentChannel, Boolean> filterById(@NotNull final String channelId) {
        Preconditions.checkState(!Strings.isNullOrEmpty(channelId),
                "Unable to filter on empty channelId");
        return new Func1<ContentChannel, Boolean>() {
            @Override
            public Boolean call(ContentChannel channel) {
                // Dereferences the channel's id; BaseContentChannel guarantees that id is
                // non-empty.
                return channel.getChannelId().equals(channelId);
            }
        };
    }

    public static Func1<ContentChannel, Boolean> filterByName(@NotNull final String name) {
        Preconditions.checkState(!Strings.isNullOrEmpty(name),
                "Unable to filter on an empty channel name");
        return new Func1<ContentChannel, Boolean>() {
            @Override
            public Boolean call(ContentChannel channel) {
                // The argument is the receiver, so channels whose name is null simply fail to
                // match.
                return name.equals(channel.getName());
            }
        };
    }

    public static Func1<ContentChannel, Boolean> filterByPushState(final boolean isEnabled) {
        return new Func1<ContentChannel, Boolean>() {
            @Override
            public Boolean call(ContentChannel channel) {
                return channel.isPushEnabled() == isEnabled;
            }
        };
    }

    /**
     * Maps each channel to its feed address string, which is passed through unchanged even when
     * null.
     */
    public static Func1<ContentChannel, String> TO_FEED_URL = new Func1<ContentChannel, String>() {
        @Override
        public String call(ContentChannel contentChannel) {
            return contentChannel.getChannelFeed();
        }
    };


}
