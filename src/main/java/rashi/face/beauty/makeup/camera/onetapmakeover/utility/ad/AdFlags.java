package rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad;

import com.pf.common.PfCommon;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public class AdFlags extends com.pfAD.AdConfig {

    /**
     * Must run after Globals is initialised, because it reads the package name from
     * Globals.getInstance().
     */
    public static void setup() {
        // Set when the app runs under a package name other than the release one
        isCustomPackage = !"rashi.face.beauty.makeup.camera.onetapmakeover".equals(
                Globals.getInstance().getPackageName());
        isDebuggable = PfCommon.isDebuggable();
    }
}
