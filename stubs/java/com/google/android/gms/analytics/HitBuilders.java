// Stand-in for Play services' com.google.android.gms.analytics.HitBuilders (screen views and events).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        public ScreenViewBuilder setNewSession() {
            params.put("&sc", "start");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(final String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(final String action) {
            params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(final String label) {
            params.put("&el", label);
            return this;
        }

        public EventBuilder setValue(final long value) {
            params.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
