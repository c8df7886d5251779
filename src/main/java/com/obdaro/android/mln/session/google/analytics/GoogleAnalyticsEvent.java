package com.obdaro.android.mln.session.google.analytics;

import com.google.common.base.Optional;

/**
 * GoogleAnalyticsEvent is an interface that captures the behaviors required for an Event to be
 * recorded by the Google Analytics Service. These Events are captured using the Event method of
 * recording.
 */
public interface GoogleAnalyticsEvent {

    public String getEventAction();

    public String getEventCategory();

    public String getEventLabel();

    public Optional<Long> getEventValue();

}
