/*
 * Builds the All_FB_Status event, reporting under key "fb" whether the app package named in the
 * constructor is enabled on this device, along with version "1".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.common.android.PackageUtils;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

/**
 * EventID: All_FB_Status
 */

public final class AllFbStatusEvent extends BaseEvent {
    public AllFbStatusEvent() {
        super("All_FB_Status");

        Map<String, String> params = new HashMap<>();
        // An enabled package gives true, which becomes "1"; false becomes "0".
        params.put("fb", String.valueOf(PackageUtils.isPackageEnabled(Globals.getAppContext(), "com.facebook.katana")? 1:0));
        params.put("ver", "1");
        addCommonParams(params);
    }
}
