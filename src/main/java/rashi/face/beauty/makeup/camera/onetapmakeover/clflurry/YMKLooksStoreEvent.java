/*
 * Builds YMK_Looks_Store events for the looks store. A static source shared by every event can be
 * changed only through Source.restoreFrom. The constructor starts from buildVersionMap, adds
 * operation and source, adds look and category only when they are non-empty, and passes the map to
 * addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import java.util.Map;
import java.util.Objects;

public class YMKLooksStoreEvent extends BaseEvent {
    /**
     * Stays NONE until restoreFrom finds a matching intent, so events carry no source key until
     * then.
     */
    private static Source source = Source.NONE;

    public YMKLooksStoreEvent(final Operation operation, final String look, final String category) {
        super("YMK_Looks_Store", "7");

        final Map<String, String> params = buildVersionMap();

        operation.addTo(params);
        source.addTo(params);

        if (!TextUtils.isEmpty(look)) {
            params.put("look", look);
        }

        if (!TextUtils.isEmpty(category)) {
            params.put("category", category);
        }

        addCommonParams(params);
    }

    /**
     * Private, so Source.restoreFrom is the only way to change the shared source.
     */
    private static void setSource(final Source source) {
        YMKLooksStoreEvent.source = source;
    }

    public enum Operation {
        SHOW("show") {
            // The store-shown event also adds network status through addNetworkStatus.
            @Override
            public void addTo(Map<String, String> params) {
                super.addTo(params);
                addNetworkStatus(params);
            }
        },
        CATEGORY("category"),
        DOWNLOAD("download"),
        USE("use"),
        INFORMATION("information"),
        LIVE_CAM("livecam"),
        PREMIUM_COLLECTION("premium_collection");

        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public void addTo(final Map<String, String> params) {
            params.put("operation", getName());
        }
    }

    public enum Source {
        DEEP_LINK("deeplink"),
        TEMPLATE_STORE("template_store"),
        LIVE_CAME_MORE("livecam_more"),
        PHOTO_EDIT_MORE("photo_edit_more"),
        NONE("") {
            // Overrides addTo with an empty body, so NONE writes no source key at all.
            @Override
            public void addTo(final Map<String, String> p) {
            }
        };

        private final String name;

        Source(final String name) {
            this.name = name;
        }

        private String getName() {
            return name;
        }

        public void addTo(final Map<String, String> p) {
            p.put("source", getName());
        }

        /**
         * Searches the constants by name; any unknown value, including null, throws
         * AssertionError.
         */
        public static Source fromValue(final String s) {
            for (final Source source : values()) {
                if (source.name.equals(s)) {
                    return source;
                }
            }

            throw new AssertionError();
        }

        /**
         * Uses the same extra keys as YMKLiveCamEvent.Source, so the class-name check makes only
         * this enum's saved value apply. Any other intent leaves the source unchanged.
         */
        public static void restoreFrom(final Intent intent) {
            final String className = intent.getStringExtra("SourceClassName");

            if (Objects.equals(Source.class.getName(), className)) {
                setSource(Source.fromValue(intent.getStringExtra("Source")));
            }
        }

        /**
         * Saves the value together with this enum's class name, which restoreFrom checks later.
         */
        public void saveTo(final Intent intent) {
            intent.putExtra("Source", name);
            intent.putExtra("SourceClassName", Source.class.getName());
        }
    }
}
