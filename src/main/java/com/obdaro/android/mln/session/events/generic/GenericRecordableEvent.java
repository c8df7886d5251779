/*
 * Carries a timestamped analytics event whose category, action and label are all chosen by the
 * caller. Instances come only from the static factory, and the Google Analytics getters hand back
 * the three strings unchanged.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.google.common.base.Optional;

/**
 * An event given by its analytics category, action and label.
 */
public class GenericRecordableEvent extends BaseEvent implements GoogleAnalyticsEvent {

    private final String category;
    private final String action;
    private final String label;

    private GenericRecordableEvent(final long timestamp, final String category, final String action, final String label) {
        super(timestamp);
        this.category = category;
        this.action = action;
        this.label = label;
    }

    /**
     * The only way to build an instance; no argument is checked, so null strings pass straight
     * through to the getters.
     */
    public static GenericRecordableEvent create(final long timestamp, final String category,
                                                final String action, final String label) {
        return new GenericRecordableEvent(timestamp, category, action, label);
    }

    @Override
    public String getEventAction() {
        return action;
    }

    @Override
    public String getEventCategory() {
        return category;
    }

    @Override
    public String getEventLabel() {
        return label;
    }

    @Override
    public Optional<Long> getEventValue() {
        // These events never carry a numeric value.
        return Optional.absent();
    }
}
