/*
 * Classifies StreamData items by the optional interfaces they implement. An item counts as wide or
 * flexible only if it implements the matching interface and its own flag is set, counts as
 * removable just by implementing Removable, and has guarding direction NONE unless it implements
 * Guardable. The constant-free enum only holds these static helpers and their RxJava Func1 filter
 * wrappers.
 */
package com.ixrotor.android.mln.streams.util;

import com.google.common.base.MoreObjects;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import rx.functions.Func1;

public enum  StreamDataUtils {
    ;

    /**
     * The Func1 wrappers let the checks be passed straight to RxJava operators such as filter.
     */
    public static final Func1<StreamData, Boolean> WIDE_FILTER = new Func1<StreamData, Boolean>() {
        @Override
        public Boolean call(StreamData stream) {
            return isWide(stream);
        }
    };

    public static final Func1<StreamData, Boolean> FLEXIBLE_FILTER = new Func1<StreamData, Boolean>() {
        @Override
        public Boolean call(StreamData stream) {
            return isFlexible(stream);
        }
    };

    public static final Func1<StreamData, Boolean> REMOVABLE_FILTER = new Func1<StreamData, Boolean>() {
        @Override
        public Boolean call(StreamData stream) {
            return isRemovable(stream);
        }
    };

    public static boolean isWide(StreamData streamData) {
        return (streamData instanceof StreamData.Spannable) && ((StreamData.Spannable) streamData).isWide();
    }

    public static boolean isFlexible(StreamData streamData) {
        return streamData instanceof StreamData.Flexible && ((StreamData.Flexible) streamData).isFlexible();
    }

    public static boolean isRemovable(StreamData streamData) {
        return streamData instanceof StreamData.Removable;
    }

    public static StreamData.Guardable.Direction getGuardingDirection(StreamData streamData) {
        StreamData.Guardable.Direction guarding = StreamData.Guardable.Direction.NONE;
        if (streamData instanceof StreamData.Guardable) {
            guarding = ((StreamData.Guardable) streamData).getGuardingDirection();
        }
        return guarding;
    }

    /**
     * Returns the Guava helper unfinished so callers can add more fields before calling toString;
     * every classification above is included alongside the id.
     */
    public static MoreObjects.ToStringHelper toStringHelper(StreamData streamData) {
        return MoreObjects.toStringHelper(streamData)
                .add("id", streamData.getId())
                .add("isWide", isWide(streamData))
                .add("isFlexible", isFlexible(streamData))
                .add("isRemovable", isRemovable(streamData))
                .add("guarding", getGuardingDirection(streamData));
    }
}
