/*
 * Sends an event whose name ends with the button's label. It carries only "ver" and the common
 * params.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Event "YMK_MakeupStayTime_" + button label: the makeup camera was left through the button.
 */
public class YMKMakeupStayTimeEvent extends BaseEvent {
    public enum Button {
        BACK("Back");

        private final String label;

        Button(String label) {
            this.label = label;
        }
    }

    public YMKMakeupStayTimeEvent(@NonNull Button button) {
        // For example, BACK gives the name "YMK_MakeupStayTime_Back". The label, not the
        // constant's name, sets the suffix.
        super("YMK_MakeupStayTime_" + button.label);
        Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        addCommonParams(params);
    }
}
