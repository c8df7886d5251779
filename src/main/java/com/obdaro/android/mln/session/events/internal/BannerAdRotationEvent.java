package com.obdaro.android.mln.session.events.internal;

import com.obdaro.android.mln.session.events.BaseEvent;

/**
 * Recorded inside the session (not sent to analytics services) when the banner ad rotates to a network.
 */
public class BannerAdRotationEvent extends BaseEvent {

    private final String networkName;
    private final boolean selected;

    public BannerAdRotationEvent(final long timestamp, final String networkName, final boolean selected) {
        super(timestamp);
        this.networkName = networkName;
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "BannerAdRotation " + networkName + (selected ? " selected" : " skipped");
    }
}
