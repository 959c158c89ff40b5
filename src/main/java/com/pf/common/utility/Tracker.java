package com.pf.common.utility;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Usage events of the common layer, written to the log under the tag "Tracker".
 */
public final class Tracker {

    private Tracker() {
    }

    public static final class TrackingEvent {
        private final String name;
        private final Map<String, String> params;

        TrackingEvent(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        public void send() {
            Log.i("Tracker", name + " " + params);
        }
    }

    public static final class TrackingEventBuilder {
        private String name;
        private final Map<String, String> params = new LinkedHashMap<>();

        public TrackingEventBuilder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Adds the time of the event and the thread it came from.
         */
        public TrackingEventBuilder withDefaults() {
            params.put("time", String.valueOf(System.currentTimeMillis()));
            params.put("thread", Thread.currentThread().getName());
            return this;
        }

        public TrackingEvent build() {
            return new TrackingEvent(name, new LinkedHashMap<>(params));
        }
    }
}
