/*
 * Hands out a new web ad tracker for each ad view; trackers start idle.
 */
package com.ixdenor.analytics.mobile.nxw;

import android.view.ViewGroup;

/**
 * Creates viewability trackers.
 */
public class MoatFactory {

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(final ViewGroup adView) {
        return new WebAdTracker(adView);
    }
}
