/*
 * Builds "Live_DataSourceException_Event" events at version "1". They carry an operation, a live
 * id, an SD or HD source, and a cause with its message. Each setter writes through
 * Event2.EventBuilder.put and returns the builder for chaining. build wraps the collected map in
 * an Event2.
 */
package ycl.daltarex.clflurry;

public class LiveDataSourceExceptionEvent {

    public enum Operation {

        /**
         * The only constant has an empty value, so the put in the constructor drops it and these
         * events carry no "operation" entry.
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

    public static class ExceptionEventBuilder extends EventBase{

        private Event2.EventBuilder eventBuilder;

        public ExceptionEventBuilder(Operation operation) {
            eventBuilder = new Event2.EventBuilder(
                "Live_DataSourceException_Event",
                "1"
            );
            eventBuilder.put(Operation.getOperationKey(), operation.getValue());
        }

        public ExceptionEventBuilder setLiveId(String liveId) {
            eventBuilder.put("live_id", liveId);
            return this;
        }

        /**
         * source must be non-null because its value is read directly.
         */
        public ExceptionEventBuilder setSource(Source source) {
            eventBuilder.put(Source.getSourceKey(), source.getValue());
            return this;
        }

        /**
         * cause and message are checked separately, so either can be recorded without the other
         * when one is null or empty.
         */
        public ExceptionEventBuilder setCause(String cause, String message) {
            eventBuilder.put("cause", cause);
            eventBuilder.put("message", message);
            return this;
        }

        public Event2 build() {
            return eventBuilder.build();
        }
    }
}
