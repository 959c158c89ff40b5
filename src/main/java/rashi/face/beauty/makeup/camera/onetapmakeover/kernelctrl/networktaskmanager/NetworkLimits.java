/*
 * Supplies connection limits: a fixed default of 10, and a maximum of CPU core count plus two,
 * capped at 19.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public final class NetworkLimits {

    public static int getDefaultConnections() {
        return 10;
    }

    public static int getMaxConnections() {
        int i = Globals.getCpuCoreCount() + 2;
        if (i >= 19) {
            return 19;
        }
        return i;
    }
}
