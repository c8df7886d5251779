/*
 * Holds the category, action and label of an analytics event that a web page asked for, fixed at
 * construction, for a SignalReceiver to record.
 */
package com.obdaro.android.mln.web.signals;

/**
 * An analytics event that the page asks the app to record.
 */
public class AppEventSignal {
    private final String eventCategory;
    private final String eventAction;
    private final String eventLabel;

    /**
     * None of the values is checked, so any of the three may be null.
     */
    public AppEventSignal(final String eventCategory, final String eventAction, final String eventLabel) {
        this.eventCategory = eventCategory;
        this.eventAction = eventAction;
        this.eventLabel = eventLabel;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public String getEventAction() {
        return eventAction;
    }

    public String getEventLabel() {
        return eventLabel;
    }
}
