/*
 * Records a rating card event: each constant's getAction string, "show" or "rate", is passed with
 * version "2" through buildVersionParams into the common parameters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

public class YMKRatingCardEvent extends BaseEvent {

    public enum Operation {
        Show {
            @Override
            public String getAction() {
                return "show";
            }
        }, Rate {
            @Override
            public String getAction() {
                return "rate";
            }
        };

        public abstract String getAction();
    }

    public YMKRatingCardEvent(Operation operation) {
        super("YMK_Rating_Card");
        addCommonParams(buildVersionParams("2", operation.getAction()));
    }
}
