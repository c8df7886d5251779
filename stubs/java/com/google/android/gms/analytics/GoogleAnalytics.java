// Stand-in for Play services' com.google.android.gms.analytics.GoogleAnalytics: keeps the trackers' hits in
// memory (nothing is sent).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private int localDispatchPeriod = 1800;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(final Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The period is stored but read nowhere, since hits are only kept in memory; Analytics sends
     * queued hits at this interval.
     */
    public void setLocalDispatchPeriod(final int dispatchPeriodInSeconds) {
        localDispatchPeriod = dispatchPeriodInSeconds;
    }

    public Tracker newTracker(final String trackingId) {
        return new Tracker(this, trackingId);
    }

    void record(final Map<String, String> hit) {
        hits.add(hit);
    }

    /** Stand-in: the hits recorded so far, oldest first. */
    public List<Map<String, String>> getRecordedHits() {
        return new ArrayList<>(hits);
    }
}
