/*
 * Records a result-page pop-up event built step by step. The builder's map starts with the
 * operation, optional setters add event id and card used, and log() constructs the event and sends
 * it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class YMKResultPagePopupEvent extends BaseEvent {
    private YMKResultPagePopupEvent(ResultPagePopupEventBuilder resultPagePopupEventBuilder) {
        super("YMK_Resultpage_Popup");
        // The version is written into the builder's own map, which then becomes the event
        // parameters, so the builder's map also holds "ver" after log().
        resultPagePopupEventBuilder.params.put("ver", "5");
        addCommonParams(resultPagePopupEventBuilder.params);
    }

    public enum Operation {
        SHOW("show"),
        CANCEL("cancel"),
        SHARE("share"),
        ;

        final String name;

        Operation(String name) {
            this.name = name;
        }

        public void addTo(Map<String, String> params){
            params.put("operation", name);
        }
    }

    public static class ResultPagePopupEventBuilder {
        Map<String, String> params;

        public ResultPagePopupEventBuilder(Operation operation) {
            params = new HashMap<>();
            operation.addTo(params);
        }

        /**
         * Returns the builder for chaining; a second call replaces the earlier value, and a key
         * never set is absent from the event.
         */
        public ResultPagePopupEventBuilder setEventId(String eid){
            params.put("event_id", eid);
            return this;
        }

        public ResultPagePopupEventBuilder setCardUsed(String cardUsed) {
            params.put("card_used", cardUsed);
            return this;
        }

        public void log() {
            new YMKResultPagePopupEvent(this).send();
        }
    }

}
