/*
 * Stand-in for Google Play Services' analytics hit builders, which are not served: each builder
 * gathers the fields it is given into the map that Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String name, Object value) {
            // Fields go under plain names such as action, which AppTest.hits reads; the real
            // builders use Measurement Protocol keys such as &ea.
            params.put(name, String.valueOf(value));
            return (T) this;
        }

        public T setValue(long value) {
            return set("value", value);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("type", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder(String category, String variable, long value) {
            set("type", "timing").set("category", category).set("variable", variable).set("time", value);
        }
    }
}
