// Stand-in for Play services' com.google.android.gms.analytics.Tracker: merges its fields into each hit
// (measurement-protocol keys) and records it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(final GoogleAnalytics analytics, final String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void setSampleRate(final double sampleRate) {
        // Only copied into each hit; every hit is recorded, whereas the real tracker drops hits
        // sampled out.
        fields.put("&sf", Double.toString(sampleRate));
    }

    public void setAppName(final String appName) {
        fields.put("&an", appName);
    }

    public void setAppVersion(final String appVersion) {
        fields.put("&av", appVersion);
    }

    public void setScreenName(final String screenName) {
        fields.put("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(final boolean enabled) {
        fields.put("&ate", enabled ? "1" : "0");
    }

    public void send(final Map<String, String> params) {
        final Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        analytics.record(hit);
    }
}
