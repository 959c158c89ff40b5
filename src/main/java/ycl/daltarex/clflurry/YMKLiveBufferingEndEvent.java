/*
 * Builds "YMK_Live_Buffering_End" events at version "2", recording how long buffering lasted for a
 * live id and an SD or HD source. The constructor seeds an Event2.EventBuilder, the chained
 * setters add entries, and build returns the Event2.
 */
package ycl.daltarex.clflurry;

public class YMKLiveBufferingEndEvent {

    public enum Operation {

        /**
         * The empty value is dropped by EventBuilder.put, so no "operation" entry is stored.
         */
        none("");

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }

        final static String getOperationKey() {
            return "operation";
        }
    }

    public enum Source {
        SD("SD"),
        HD("HD");

        private final String value;

        Source(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }

        final static String getSourceKey() {
            return "source";
        }
    }

    public static class BufferingEndEventBuilder extends EventBase{

        private Event2.EventBuilder eventBuilder;

        public BufferingEndEventBuilder(Operation operation) {
            eventBuilder = new Event2.EventBuilder(
                "YMK_Live_Buffering_End",
                "2"
            );
            eventBuilder.put(Operation.getOperationKey(), operation.getValue());
        }

        /**
         * The duration is kept as the caller's string. A null or empty duration is left out of the
         * event.
         */
        public BufferingEndEventBuilder setDuration(String duration) {
            eventBuilder.put("duration", duration);
            return this;
        }

        public BufferingEndEventBuilder setLiveId(String liveId) {
            eventBuilder.put("live_id", liveId);
            return this;
        }

        /**
         * source must be non-null; its string value is read directly.
         */
        public BufferingEndEventBuilder setSource(Source source) {
            eventBuilder.put(Source.getSourceKey(), source.getValue());
            return this;
        }

        public Event2 build() {
            return eventBuilder.build();
        }

    }
}
