/*
 * Records the settings screen for both Google Analytics and Adobe. Its screen name, state name and
 * navigation context are all the fixed title, and its context data adds that title as the content
 * type.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * SettingsViewEvent is the event that is recorded when the Settings Screen is viewed
 */
public class SettingsViewEvent extends ViewEvent
        implements GoogleAnalyticsScreen,AdobeState,QuantcastEvent {

    private final static String TITLE = "Settings Screen";

    public SettingsViewEvent(long timestamp) {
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
    public String getStateName() {
        return TITLE;
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> baseContextData) {
        // Copies the shared context first and then adds the content type; build throws
        // IllegalArgumentException if baseContextData already contains "gnt.ContentType".
        return ImmutableMap.<String, Object>builder()
                .putAll(baseContextData)
                .put("gnt.ContentType", TITLE)
                .build();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        // Absent, so admin sessions report the ordinary title.
        return Optional.absent();
    }
}
