/*
 * Reports feature room actions as "YMK_Featureroom_Operation" events at "ver" "5". Feature name,
 * tab and start time are static fields shared by every event. setFeatureName and markStartTime
 * must be called before any event that needs them, and the builder's setTab writes the shared tab
 * rather than a builder field. Three paths build the map: the builder adds the operation;
 * FeatureRoomOperationSimpleEvent adds the operation on top of the base map; and
 * FeatureRoomStayEvent adds only the elapsed stay time.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKFeatureRoomOperationEvent extends BaseEvent {
    public enum Operation {
        DOWNLOAD("download"), UNDO("undo"), REDO("redo"), FINETUNE("finetune"), COMPARE("compare"),
        /**
         * CHANGE_TAB reports the last tab set through any builder, so setTab must be called before
         * send for the reported value to match.
         */
        INTENSITY("intensity"), CHANGE_TAB("change_tab") {
            @Override
            void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("tab", tab);
            }
        },
        FAVORITE("favorite"), UNFOLD("unfold");

        private final String name;

        Operation(String path) {
            this.name = path;
        }

        public String getValue() {
            return name;
        }

        void addParams(Map<String, String> params) {
            params.put("operation", getValue());
        }
    }

    public static final class FeatureRoomEventBuilder {
        Operation operation;

        public FeatureRoomEventBuilder(Operation operation) {
            this.operation = operation;
        }

        public FeatureRoomEventBuilder setTab(String tab) {
            // Because this writes a static field, the tab persists after this builder and is seen
            // by later CHANGE_TAB events that never call setTab.
            YMKFeatureRoomOperationEvent.tab = tab;
            return this;
        }

        public void send() {
            new YMKFeatureRoomOperationEvent(this).send();
        }
    }

    public static class FeatureRoomOperationSimpleEvent extends YMKFeatureRoomOperationEvent {
        public FeatureRoomOperationSimpleEvent(Operation operation) {
            super();
            HashMap<String, String> params = new HashMap<>();
            operation.addParams(params);
            addParams(params);
        }
    }

    public static class FeatureRoomStayEvent extends YMKFeatureRoomOperationEvent {
        public FeatureRoomStayEvent() {
            super();
            // Stay time is measured from the last markStartTime call; if the difference is not
            // positive, no staytime parameter is sent at all.
            final long staytime = System.nanoTime() - startNanos;
            if (staytime > 0) {
                Map<String, String> params = new HashMap<>();
                params.put("staytime", nanosToMillisString(staytime));
                addParams(params);
            }
        }
    }

    public static void setFeatureName(String featureName) {
        YMKFeatureRoomOperationEvent.featureName = featureName;
    }

    // Marks the start time used for the staytime parameter.
    public static void markStartTime() {
        startNanos = System.nanoTime();
    }


    private YMKFeatureRoomOperationEvent(FeatureRoomEventBuilder builder) {
        super("YMK_Featureroom_Operation");
        Map<String, String> params = new HashMap<>();
        params.put("ver", "5");
        params.put("featurename", featureName);
        builder.operation.addParams(params);
        addCommonParams(params);
    }

    private YMKFeatureRoomOperationEvent() {
        super("YMK_Featureroom_Operation");
        Map<String, String> params = new HashMap<>();
        params.put("featurename", featureName);
        params.put("ver", "5");
        addCommonParams(params);
    }

    private static long startNanos;
    private static String featureName, tab;
}
