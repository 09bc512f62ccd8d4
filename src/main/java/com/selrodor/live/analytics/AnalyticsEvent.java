/*
 * Holds an event name and its string properties for Analytics.trackEvent. The Builder collects
 * properties in a HashMap, so adding an existing key replaces its value.
 */
package com.selrodor.live.analytics;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    @NonNull private final String name;
    @NonNull private final Map<String, String> properties;

    private AnalyticsEvent(@NonNull String name, @NonNull Map<String, String> properties) {
        this.name = name;
        this.properties = properties;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    @NonNull
    public Map<String, String> getProperties() {
        return this.properties;
    }

    public static class Builder {

        @NonNull private final Map<String, String> properties = new HashMap<>();
        @NonNull private final String name;

        public Builder(@NonNull String name) {
            this.name = name;
        }

        public Builder addProperty(@NonNull String key, @NonNull String value) {
            this.properties.put(key, value);
            return this;
        }

        public AnalyticsEvent build() {
            // The event gets the builder's own map, not a copy, so properties added to the builder
            // after build also appear in events already built.
            return new AnalyticsEvent(this.name, this.properties);
        }
    }

}
