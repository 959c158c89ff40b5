/*
 * Sends acne-diagnostic analytics events. A Builder gathers the operation, the source and optional
 * analysis-time, product and routine fields, and send wraps them in a YMK_Acne_Diagnostic event.
 * The source and source id are static and are read when a Builder is constructed, so setSource
 * must come before operation(...) to affect that event. Unlike the acne camera event, there is no
 * enable switch; send always constructs and sends the event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class YMKAcneDiagnosticEvent extends BaseEvent {
    private static Source source = Source.SKINCARE_PREVIEW;
    private static String sourceId;

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final String operation) {
            params.put("operation", operation);
            params.put("source", source.getName());
            // A null or empty source id is skipped, so the key is left out rather than sent blank.
            if (!TextUtils.isEmpty(sourceId)) {
                params.put("source_id", sourceId);
            }
        }

        public Builder setAnalyzeTime(final long analyzeTime) {
            // The time is stored as its decimal string with no unit conversion; for example, 1500
            // becomes "1500".
            params.put("acne_analyze_time", String.valueOf(analyzeTime));
            return this;
        }

        public Builder setProductId(final String productId) {
            // Each setter returns the builder for chaining; calling the same setter twice keeps
            // the later value.
            params.put("product_id", productId);
            return this;
        }

        public Builder setRoutineId(final String routineId) {
            params.put("routine_id", routineId);
            return this;
        }

        public void send() {
            new YMKAcneDiagnosticEvent(this).send();
        }
    }

    /**
     * The argument is stored as the "operation" field. The source field always comes from
     * setSource.
     */
    public static Builder operation(final String operation) {
        return new Builder(operation);
    }

    public static void setSource(final Source source, final String sourceId) {
        YMKAcneDiagnosticEvent.source = source;
        YMKAcneDiagnosticEvent.sourceId = sourceId;
    }

    public enum Source {
        SKINCARE_PREVIEW("skincare_preview"),
        SKIN_DIARY_RING("skin_diary_ring"),
        SKIN_DIARY_BUTTON("skin_diary_button"),
        DEEPLINK("deeplink");

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    YMKAcneDiagnosticEvent(final Builder builder) {
        super("YMK_Acne_Diagnostic", "1");
        final Map<String, String> fields = buildVersionMap();
        // Builder fields are laid over the version map, so a builder key that matches a version
        // key replaces it.
        fields.putAll(builder.params);
        addCommonParams(fields);
    }
}
