/*
 * Records the loading screen as a Google Analytics screen view named with its fixed title,
 * "Loading Screen", and uses the same title as its navigation context.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;

/**
 * LoadingScreenViewEvent is a QuantcastEvent recorded when the loading screen is
 * displayed.
 */
public class LoadingScreenViewEvent extends ViewEvent implements GoogleAnalyticsScreen, QuantcastEvent {

    private final static String TITLE = "Loading Screen";

    public LoadingScreenViewEvent(long timestamp) {
        super(timestamp, TITLE);
    }

    @Override
    public String getScreenName() {
        return getScreenTitle();
    }

    @Override
    public String getNaviagtionContextString() {
        return getScreenTitle();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        // Absent, so admin sessions see the same name as every other session.
        return Optional.absent();
    }

}
