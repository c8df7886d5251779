/*
 * Base of the screen-shown events: it adds a screen title, fixed at construction, to the timestamp
 * kept by BaseEvent.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.events.BaseEvent;

/**
 * An event recorded when a screen is shown.
 */
public abstract class ViewEvent extends BaseEvent {

    private final String screenTitle;

    protected ViewEvent(final long timestamp, final String screenTitle) {
        super(timestamp);
        this.screenTitle = screenTitle;
    }

    public String getScreenTitle() {
        return screenTitle;
    }
}
