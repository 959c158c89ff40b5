// Stand-in for the Answers analytics event (Crashlytics, not served by Maven Central): a named
// event with text attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
