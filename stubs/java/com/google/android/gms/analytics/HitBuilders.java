/*
 * Stand-in for Google Analytics' hit builders: the real ones build hits for Google's back end, which
 * these machines lack; this one builds a plain map for the stand-in Tracker to log.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<>();

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }

        public EventBuilder set(String name, String value) {
            fields.put(name, value);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }
}
