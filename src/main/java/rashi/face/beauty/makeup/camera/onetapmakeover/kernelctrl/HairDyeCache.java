/*
 * Tracks hair-dye files on disk: one current mask path and an ordered list of thumbnail paths,
 * both held in static native StringVectors. The files sit in two subfolders of the temp folder,
 * which the static initializer creates and the writers recreate if they are missing.
 * allocateMaskPath only writes the file and returns its path, so callers record that path with
 * setMaskPath; thumbnails are written by saveThumb and listed with addThumbPath. undoStep prunes
 * the list down to its newest entry, and clearAll and reset delete the files and empty both lists.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.StringVector;
import com.torletro.youcammakeup.jniproxy.UIHairDyeMode;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;

public class HairDyeCache {
    // Mask and Thumbnail
    static private StringVector maskCache = new StringVector();
    static private StringVector thumbCache = new StringVector();

    private static final String maskDir = Globals.getTempFolderPath() + "/hairDyeMask";
    private static final String thumbDir = Globals.getTempFolderPath() + "/hairDyeThumb";

    static {
        createDirectories();
    }

    static private void createDirectories() {
        (new File(maskDir)).mkdirs();
        (new File(thumbDir)).mkdirs();
    }

    static private boolean isMaskCacheEmpty() {
        return maskCache.isEmpty();
    }

    static private boolean isThumbCacheEmpty() {
        return thumbCache.isEmpty();
    }

    // Mask Cache:
    static String getMaskPath() {
        // Returns "" rather than null when no mask has been set.
        if (isMaskCacheEmpty())
            return "";
        return maskCache.get(0);
    }

    // Thumb Cache:
    static String getLastThumbPath() {
        if (isThumbCacheEmpty())
            return "";
        // The newest thumbnail is the last one added.
        return thumbCache.get((int) (thumbCache.size() - 1));
    }

    static private String newMaskPath() {
        // Random UUID names stop successive masks from overwriting each other.
        return maskDir + "/" + UUID.randomUUID();
    }

    static String allocateMaskPath(BitmapInput input) {
        // Recreates the folders if they are gone, for example after clearAll deleted the mask
        // folder.
        if (!(new File(maskDir)).exists())
            createDirectories();
        String maskPath = newMaskPath();
        input.getNativeImage().saveToFile(maskPath);
        return maskPath;
    }

    static void setMaskPath(String path) {
        // Clearing first keeps at most one entry, so getMaskPath's index 0 is always the latest
        // path set.
        maskCache.clear();
        maskCache.add(path);
    }

    static void addThumbPath(String path) {
        thumbCache.add(path);
    }

    static void saveThumb(String path, UIHairDyeMode mode, Bitmap thumb) {
        String thumbPath = thumbPath(path, mode);

        if (!(new File(thumbDir)).exists())
            createDirectories();
        Bitmaps.BitmapCodec.JPEG_90.writeToFile(thumb, new File(thumbPath));
    }

    static private String thumbPath(String path, UIHairDyeMode mode) {
        // path is used as a file-name part, not a directory: path "abc" with a mode whose name()
        // is X gives thumbDir/abc_X.
        return thumbDir + "/" + path + "_" + mode.name();
    }

    public static String findThumb(String path, UIHairDyeMode mode) {
        // An empty path returns null without touching the disk; path must not be null.
        if (path.isEmpty())
            return null;
        else if (HairDyeCache.thumbExists(path, mode))
            return thumbPath(path, mode);
        else
            return null;
    }

    static boolean thumbExists(String path, UIHairDyeMode mode) {
        File file = new File(thumbPath(path, mode));
        return file.exists();
    }

    public static void undoStep(boolean hasHistory) {
        String tmpCurrent = null;
        int count;

        // With history, every thumbnail except the newest is deleted and the list keeps only that
        // one: [a, b, c] deletes a and b and leaves [c]. Without history, all listed files are
        // deleted and the list ends empty.
        if (hasHistory) { // Apply change.
            tmpCurrent = getLastThumbPath();
            // this small tmpCache is for deleting those abandoned
            // path.
            StringVector tmpCache = new StringVector();
            for (count = 0; count < thumbCache.size() - 1; count++)
                tmpCache.add(thumbCache.get(count));
            deleteFiles(tmpCache);
            tmpCache.clear();
        } else {
            deleteFiles(thumbCache);
        }

        thumbCache.clear();
        // An empty list gives tmpCurrent "", so the list stays empty.
        if (!TextUtils.isEmpty(tmpCurrent) && hasHistory) {
            thumbCache = new StringVector();
            thumbCache.add(tmpCurrent);
        }

    }

    public static void reset() {
        // The folders are recreated because clearAll removed the mask folder.
        clearAll();
        createDirectories();
    }

    /**
     * The mask directory and the listed thumbnail files are removed from disk, and both lists are
     * emptied.
     */
    public static void clearAll() {
        // Delete all pending files and directories
        FileUtils2.deleteRecursively(new File(maskDir));
        deleteFiles(thumbCache);

        maskCache.clear();
        thumbCache.clear();
    }

    static private void deleteFiles(StringVector cache) {
        File file;
        int count;
        // A null list and null entries are skipped; deleteRecursively also removes directories.
        if (cache != null)
            for (count = 0; count < cache.size(); count++) {
                if (cache.get(count) != null) {
                    file = new File(cache.get(count));
                    FileUtils2.deleteRecursively(file);
                }
            }
    }

}
