/*
 * Answers storage-space questions for saving media, reading free space from the data directory or
 * the external SD card depending on the PHOTO_SAVE_PATH preference. getFreeSpace converts a
 * directory's usable bytes into the requested capacity unit. getStorageMB picks the directory from
 * the preference, and the photo check and the count estimate build on it. A photo fits only if the
 * chosen storage has more than 50 MB free and at least the photo's size in MB.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.os.Environment;
import android.text.TextUtils;

import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;

public final class SpaceLimitUnit {
    public static long getFreeSpace(File dir, CapacityUnit capacityTargetUnit) {
        File file = dir;
        return capacityTargetUnit.convert(file.getUsableSpace(), CapacityUnit.BYTES);
    }

    /**
     * Free space is expressed in capacityTargetUnit and compared against storageRequestMB as a
     * plain number, so the comparison holds only when the request uses that same unit.
     */
    public static boolean hasEnoughSpace(long storageRequestMB, CapacityUnit capacityTargetUnit) {
        return getFreeSpace(Environment.getDataDirectory(), capacityTargetUnit) >= storageRequestMB;
    }

    public static boolean hasSpaceForPhoto(String sourcePath) {
        // A null or empty path counts as a zero-size photo, so only the 50 MB reserve check
        // decides.
        long photoSizeInStorageMB = 0;
        if (!TextUtils.isEmpty(sourcePath)) {
            photoSizeInStorageMB = CapacityUnit.MBS.convert(new File(sourcePath).length(), CapacityUnit.BYTES);
        }

        // Exporter is initialised before the storage lookup, which may ask it for the external SD
        // card path.
        Exporter.init();
        String photoSavePath = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");

        return hasFreeSpaceForVideo() && (photoSizeInStorageMB <= getStorageMB(photoSavePath));
    }

    private static boolean hasFreeSpaceForVideo() {
        String videoSavePath = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");

        if (!TextUtils.isEmpty(videoSavePath)) {
            Log.v("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + videoSavePath + ")");
        }

        int freeSpaceRequestForVideoMB = 50;
        long storageMB = getStorageMB(videoSavePath);
        // Strictly more than 50 MB is required, so exactly 50 MB fails.
        boolean valid = (storageMB > freeSpaceRequestForVideoMB);
        String msg = String.format(Locale.US, "hasFreeSpaceForVideo Storage (%s): Request: %,dMB, Available: %,dMB, result: %s", videoSavePath, freeSpaceRequestForVideoMB, storageMB, valid ? "PASS" : "FAIL");
        Log.v("SpaceLimitUnit", msg);

        if (!valid) {
            Toasts.showDebug(msg);
        }
        return valid;
    }

    private static long getStorageMB(String userSetting) {
        try {
            // Only the exact "SD Card" setting uses the external card, and a missing card path
            // gives 0 MB. "Local" and any other value read the data directory.
            switch (userSetting) {
                case "SD Card": {
                    String externalSDPath = Exporter.getExternalSdCardPath();
                    return TextUtils.isEmpty(externalSDPath) ? 0 : getFreeSpace(new File(externalSDPath), CapacityUnit.MBS);
                }
                default:
                    return getFreeSpace(Environment.getDataDirectory(), CapacityUnit.MBS);
            }
        } catch (Throwable e) {
            Log.e("SpaceLimitUnit", "getStorageMB", e);
        }
        return 0;
    }

    // Half of the storage left after keeping the 50 MB reserve.
    private static long getSpareSpaceMB() {
        String videoSavePath = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");

        if (!TextUtils.isEmpty(videoSavePath)) {
            Log.v("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + videoSavePath + ")");
        }

        int freeSpaceRequestForVideoMB = 50;
        // For example, with 250 MB free the result is (250 - 50) / 2 = 100 MB. With less than 50
        // MB free it is negative.
        long avaiableStorageMB = getStorageMB(videoSavePath) - freeSpaceRequestForVideoMB;
        return avaiableStorageMB / 2;
    }

    public static long estimateCount(int motionPhotoBit, int livePhotoBit) {
        int singleFilesBit = motionPhotoBit + livePhotoBit;
        // Converts the spare megabytes to bits and divides by the bit size of one motion photo
        // plus one live photo. A total size of zero or less returns 0 instead of dividing.
        return singleFilesBit > 0 ? CapacityUnit.MBS.toBits(getSpareSpaceMB()) / singleFilesBit : 0;
    }
}
