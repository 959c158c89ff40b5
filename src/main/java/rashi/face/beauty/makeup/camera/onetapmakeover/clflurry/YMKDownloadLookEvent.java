/*
 * Reports the stages of a look download as "YMK_download_look" events. A builder takes the Status
 * stage and the Source, plus an optional guid, size, elapsed time and ignore flag. send() turns
 * them into a parameter map unless the source is UNKNOWN. This event sets "ver" to "2" itself
 * rather than through buildVersionMap.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class YMKDownloadLookEvent extends BaseEvent {
    public enum Source {
        UNKNOWN("unknown"),
        STORE("store"),
        CAM("cam");

        private final String name;

        private Source(String name) {
            this.name = name;
        }
    }

    /**
     * The second string is used as the parameter key for the elapsed time when one has been set
     * for that stage.
     */
    public enum Status {
        CLICK_DOWNLOAD("click_download", ""),
        START_DOWNLOAD("start_download", "diff_time_1"),
        COMPLETE_DOWNLOAD("complete_download", "diff_time_2"),
        LOOK_AVAILABLE("look_available", "diff_time_3"),
        FAIL_DOWNLOAD("fail_download", ""),;
        private final String name, diffKey;

        private Status(String name, String diffKey) {
            this.name = name;
            this.diffKey = diffKey;
        }
    }

    public static final class DownloadLookEventBuilder {
        private String lookGuid, size;
        private final Source source;
        private final Status status;

        private boolean ignore;
        private long elapsedMillis;

        public DownloadLookEventBuilder(Status status, Source source) {
            this.status = status;
            this.source = source;
        }

        public DownloadLookEventBuilder setLookGuid(String lookGuid) {
            this.lookGuid = lookGuid;
            return this;
        }

        /**
         * Converts a byte count to thousands with three decimals, so 2500 becomes "2.500" and 999
         * becomes "0.999".
         */
        public DownloadLookEventBuilder setSize(long size) {
            this.size = String.format("%1.3f", size / 1000.0);
            return this;
        }

        public DownloadLookEventBuilder setElapsedMillis(long m) {
            elapsedMillis = m;
            return this;
        }

        public DownloadLookEventBuilder setIgnore(boolean ignore) {
            this.ignore = ignore;
            return this;
        }

        public void send() {
            // UNKNOWN sources are dropped silently, so a builder created with UNKNOWN never
            // produces an event.
            if (source == Source.UNKNOWN) {
                return;
            }
            new YMKDownloadLookEvent(this).send();
        }
    }

    private YMKDownloadLookEvent(DownloadLookEventBuilder builder) {
        super("YMK_download_look");
        Map<String, String> params = new HashMap<>();
        params.put("ver", "2");

        params.put("status", builder.status.name);
        params.put("source", builder.source.name);
        if (!TextUtils.isEmpty(builder.lookGuid)) {
            params.put("look_guid", builder.lookGuid);
        }
        params.put("size", builder.size);
        // Zero, which is the default when setElapsedMillis is never called, leaves the timing key
        // out entirely, and so does any negative value.
        if (builder.elapsedMillis > 0) {
            params.put(builder.status.diffKey, Long.toString(builder.elapsedMillis));
        }

        // The ignore flag is always present, encoded as "1" or "0".
        params.put("ignore", builder.ignore ? "1" : "0");

        addCommonParams(params);
    }
}
