package rashi.face.beauty.makeup.camera.onetapmakeover.setting;

import android.app.ActivityManager;
import android.content.Context;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

/**
 * The photo output quality setting. isHdAvailable tells the web store (AppInfo.hd) whether this
 * device can save HD photos at all; whether HD is bought is the store's purchase state, not this.
 */
public enum PhotoQuality {
    ;

    /** A low-RAM device cannot hold HD output, so HD is offered on the others only. */
    public static boolean isHdAvailable() {
        ActivityManager am = (ActivityManager) Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && !am.isLowRamDevice();
    }
}
