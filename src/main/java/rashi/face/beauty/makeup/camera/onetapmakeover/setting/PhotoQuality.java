package rashi.face.beauty.makeup.camera.onetapmakeover.setting;

import android.app.ActivityManager;
import android.content.Context;

import com.pf.common.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DeviceInfo;

/**
 * The photo output quality setting. isHdAvailable tells the web store (AppInfo.hd) whether this
 * device can save HD photos at all; whether HD is bought is the store's purchase state, not this.
 */
public enum PhotoQuality {
    /** Saved at the screen's size. */
    NORMAL(R.string.photo_quality_normal),
    /** Saved as large as the GPU can hold the photo. */
    SMART_HD(R.string.photo_quality_smart_hd);

    private final int title;

    PhotoQuality(int title) {
        this.title = title;
    }

    /** The setting's name (a string resource). */
    public int getTitle() {
        return title;
    }

    /** NORMAL always; SMART_HD where HD is available. */
    public static List<PhotoQuality> getSupportedQualities() {
        List<PhotoQuality> qualities = new ArrayList<>();
        qualities.add(NORMAL);
        if (isHdAvailable()) {
            qualities.add(SMART_HD);
        }
        return qualities;
    }

    /** The longest side (pixels) a photo of that quality is saved at. */
    public static int getOutputSize(PhotoQuality quality) {
        return quality == SMART_HD ? getMaxTextureLength()
                : Math.max(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight());
    }

    /**
     * The longest side an image may have on the GPU: the device's texture size (once known),
     * within what the device's memory allows.
     */
    public static int getMaxTextureLength() {
        int memoryLimit = MemoryCriteria.current().maxLength;
        int textureSize = DeviceInfo.getTextureSize();
        return textureSize > 0 ? Math.min(textureSize, memoryLimit) : memoryLimit;
    }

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

    /** How much image memory the device allows: the longest side an image may have. */
    public enum MemoryCriteria {
        LOW(2048),
        NORMAL(4096);

        final int maxLength;

        MemoryCriteria(int maxLength) {
            this.maxLength = maxLength;
        }

        public static MemoryCriteria current() {
            ActivityManager am = (ActivityManager) Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            return am != null && !am.isLowRamDevice() ? NORMAL : LOW;
        }
    }
}
