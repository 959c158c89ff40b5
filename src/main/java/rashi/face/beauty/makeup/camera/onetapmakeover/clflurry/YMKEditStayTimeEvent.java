/*
 * Records time spent on the edit screen under an event name that includes the button's label. BACK
 * yields "YMK_EditStayTime_Back" and SAVE yields "YMK_EditStayTime_Save", and the caller's string
 * is stored as "StayTime".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKEditStayTimeEvent extends BaseEvent {
    public enum Button {
        BACK {
            @Override
            public String getLabel() {

                return "Back";
            }
        },
        SAVE {
            @Override
            public String getLabel() {
                return "Save";
            }
        };

        public abstract String getLabel();
    }

    public YMKEditStayTimeEvent(Button button, String staytime) {
        super("YMK_EditStayTime_" + button.getLabel());
        Map<String, String> params = new HashMap<>();
        params.put("StayTime", staytime);
        addCommonParams(params);
    }
}
