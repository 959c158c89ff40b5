/*
 * Maps a deep-link type to a MakeupMode: "Look", in any case, gives LOOKS, and any other value is
 * resolved through BeautyMode's deep-link lookup.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

public class MakeupModeResolver {
    public static MakeupMode toMakeupMode(String deepLinkType) {
        if (deepLinkType.equalsIgnoreCase("Look")) {
            return MakeupMode.LOOKS;
        }
        return BeautyMode.valueOfDeepLinkType(deepLinkType).getMakeupMode();
    }
}
