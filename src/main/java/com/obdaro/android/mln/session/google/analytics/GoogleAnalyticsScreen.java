package com.obdaro.android.mln.session.google.analytics;

import com.google.common.base.Optional;

/**
 * GoogleAnalyticsScreen encompasses all methods for a view that will
 * be recorded by the Google Analytics service as a Screen view. GoogleAnalyticsRecorder
 * combines these methods for submission to the google services.
 */
public interface GoogleAnalyticsScreen {

    public String getScreenName();
    public Optional<String> getScreenNameForAdmin();

}
