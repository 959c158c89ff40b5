/*
 * Sends acne-camera analytics events built through a Builder. The source, the source id and an
 * enabled switch are static fields shared by every event created afterwards. setSource must be
 * called before operation(...), because the Builder copies the source when it is constructed. send
 * drops the event while enabled is false, which is its default value.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class YMKAcneCamEvent extends BaseEvent {
    private static Source source = Source.SKINCARE_PREVIEW;
    private static String sourceId;
    private static boolean enabled;

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(String operation) {
            params.put("operation", operation);
            params.put("source", source.getName());
            // source_id is added only when TextUtils.isEmpty is false, so a null or empty id
            // leaves the key out.
            if (!TextUtils.isEmpty(sourceId)) {
                params.put("source_id", sourceId);
            }
        }

        public void send() {
            // enabled is checked at send time, not at construction, so a builder made while
            // disabled still sends if setEnabled(true) is called before send.
            if (enabled) {
                new YMKAcneCamEvent(this).send();
            }
        }
    }

    public static Builder operation(final String operation) {
        return new Builder(operation);
    }

    public static void setSource(final Source source, final String sourceId) {
        YMKAcneCamEvent.source = source;
        YMKAcneCamEvent.sourceId = sourceId;
    }

    public static void setEnabled(boolean enabled) {
        YMKAcneCamEvent.enabled = enabled;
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

    YMKAcneCamEvent(final Builder builder) {
        super("YMK_Acne_Cam", "1" );
        final Map<String, String> fields = buildVersionMap();
        // Builder params are copied over the version map, so a builder key with the same name
        // replaces the version entry.
        fields.putAll(builder.params);
        addCommonParams(fields);
    }
}
