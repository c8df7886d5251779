/*
 * Records the presentation of the app-open interstitial as a screen view named with its fixed
 * title, "AppOpen Ad Screen". It supplies no event fields, so GoogleAnalyticsRecorder sends only a
 * screen hit.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;

/**
 * Recorded when the App open interstitial ad is presented.
 */
public class AppOpenAdViewEvent extends ViewEvent implements GoogleAnalyticsScreen, QuantcastEvent {

    private final static String TITLE = "AppOpen Ad Screen";

    public AppOpenAdViewEvent(long timestamp) {
        super(timestamp, TITLE);
    }

    @Override
    public String getScreenName() {
        return getScreenTitle();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        // Absent, so admin sessions report the ordinary title too.
        return Optional.absent();
    }

    @Override
    public String getNaviagtionContextString() {
        return getScreenTitle();
    }
}
