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

    /**
     * Whether the share page waits to load its ad for the photo (its ad resource is set): ads are
     * not rebuilt, so no photo has one.
     */
    public static boolean shouldDelayAd(long imageId) {
        return false;
    }

    /** A low-RAM device cannot hold HD output, so HD is offered on the others only. */
    public static boolean isHdAvailable() {
        ActivityManager am = (ActivityManager) Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && !am.isLowRamDevice();
    }
}
