/*
 * Records that a stream was scrolled as a Google Analytics event in category "Navigation" with
 * action "Scrolled Stream", carrying the scroll count as its value. It is not a screen, so no
 * screen view is sent for it.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;

/**
 * Stream scroll event is recorded for a scrolled stream; its value is the number of scrolls.
 */
public class StreamScrollEvent extends ViewEvent
        implements GoogleAnalyticsEvent {

    private final String label;

    private final long scrollCount;


    public StreamScrollEvent(long timestamp, SubcategoryType type, String name, long scrollCount) {
        super(timestamp, "Scrollable Stream");
        String displayableName = SubcategoryType.getDisplayableName(type);
        // Example: a displayable name of "Gallery" and a name of "Sports" give the label
        // "Gallery/Sports".
        label = String.format("%s/%s", displayableName, name);
        this.scrollCount = scrollCount;
    }


    @Override
    public String getEventAction() {
        return "Scrolled Stream";
    }

    @Override
    public String getEventCategory() {
        return "Navigation";
    }

    @Override
    public String getEventLabel() {
        return label;
    }

    @Override
    public Optional<Long> getEventValue() {
        // Always present, so the recorder sends the count rather than 0.
        return Optional.of(scrollCount);
    }
}
