/*
 * Reports one screen view through three analytics interfaces at once. The description string
 * serves as the Google Analytics screen name, the Adobe state name and the Quantcast navigation
 * context, while the title inherited from ViewEvent serves as the admin screen name and the
 * content type.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A content screen shown to the user: front page, category, article set, article, video.
 */
public class ScreenViewEvent extends ViewEvent implements GoogleAnalyticsScreen, AdobeState, QuantcastEvent {

    private final String description;
    private final Map<String, Object> contextData;

    public ScreenViewEvent(final long timestamp, final String title, final String description,
                           final Map<String, Object> contextData) {
        super(timestamp, title);
        this.description = description;
        this.contextData = contextData;
    }

    @Override
    public String getScreenName() {
        return description;
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        // Always present, so the admin name is the raw title rather than the joined description.
        return Optional.of(getScreenTitle());
    }

    @Override
    public String getStateName() {
        return description;
    }

    @Override
    public Map<String, Object> getContextData(final Map<String, Object> staticData) {
        // Merges the static data, this screen's data and the content type into one new map.
        // ImmutableMap.Builder rejects duplicate keys, so build() throws if a key appears in both
        // maps or if either map already holds "gnt.ContentType".
        return ImmutableMap.<String, Object>builder()
                .putAll(staticData)
                .putAll(contextData)
                .put("gnt.ContentType", getScreenTitle())
                .build();
    }

    @Override
    public String getNaviagtionContextString() {
        return description;
    }
}
