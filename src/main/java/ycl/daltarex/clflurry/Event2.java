/*
 * Holds one analytics event: a name, a string parameter map and a count that is always 1. Events
 * are made only through the nested EventBuilder. It starts the map with a "ver" entry and skips
 * null or empty keys and values. The static initialId and initialSource are shared across the
 * process and read by builders such as BC_Live_ProductEvent.
 */
package ycl.daltarex.clflurry;

import java.util.HashMap;
import java.util.Map;

public class Event2 {

    private String name;

    private Map<String, String> params;

    private int count;

    public static String initialId;

    public static String initialSource = "direct_launch";

    private Event2(EventBuilder builder) {
        this.name = builder.name;
        // The builder's map is taken as is, not copied, so a put on the same builder after build
        // also changes the built event.
        this.params = builder.params;

        this.count = 1;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getCount() {
        return count;
    }

    static class EventBuilder {
        private String name;

        private Map<String, String> params;

        EventBuilder(String name, String version) {
            this.name = name;
            this.params = new HashMap<>();
            this.params.put("ver", version);
        }

        EventBuilder put(String key, String value) {
            if (key!=null && value!=null && key.length() > 0 && value.length() > 0) {
                params.put(key, value);
            }
            return this;
        }

        Event2 build() {
            return new Event2(this);
        }
    }
}
