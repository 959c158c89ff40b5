/*
 * Saves native image states to files and restores them, either as a BitmapInput or as an ARGB_8888
 * Bitmap. createStateFile writes under a random UUID name and returns only that name, while
 * loadState and loadBitmap take a full path, so callers join dirPath and the name themselves.
 * Failures come back as "" or null rather than as exceptions.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.ImageStateIO;
import com.torletro.youcammakeup.jniproxy.ImageStateInfo;
import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;

public class ImageStateFileHelper {
    public static String createStateFile(BitmapInput input, String dirPath) {
        String name = "";
        if (input != null) {
            try {
                name = UUID.randomUUID().toString();
                String fullFileName = dirPath + "/" + name;
                // A false result from the native save, or any exception, yields "", so callers
                // must treat an empty name as meaning no file was written.
                if (!input.getNativeImage().saveToFile(fullFileName)) {
                    name = "";
                }
            } catch (Exception e) {
                name = "";
            }
        }

        return name;
    }

    public static void deleteFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.canWrite()) {
                // If deletion fails now, the file is scheduled for removal at JVM exit; missing or
                // read-only files are left alone.
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
    }

    public static BitmapInput loadState(String filePath, boolean deleteFileAfterLoad) {
        BitmapInput state = null;
        try {
            if (!TextUtils.isEmpty(filePath)) {
                ImageStateInfo imageStateInformation = new ImageStateInfo();
                // The header is read first to size and format the buffer before the pixels are
                // loaded; an unreadable header leaves state null.
                if (ImageStateIO.readInfo(filePath, imageStateInformation)) {
                    state = new BitmapInput();
                    state.allocate(imageStateInformation.getWidth(), imageStateInformation.getHeight(), imageStateInformation.getFormat());
                    if (!state.getNativeImage().loadFromFile(filePath)) {
                        // Frees the native buffer after a failed pixel load, so the caller only
                        // ever receives null.
                        state.release();
                        state = null;
                    }
                }
                // The file is deleted whether or not loading succeeded, and also on the exception
                // path below.
                if (deleteFileAfterLoad) {
                    deleteFile(filePath);
                }
            }
        } catch (Exception e) {
            if (state != null) {
                state.release();
                state = null;
            }
            if (deleteFileAfterLoad) {
                deleteFile(filePath);
            }
        }

        return state;
    }

    public static Bitmap renderBitmap(BitmapInput input, boolean releaseInput) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmaps.create((int) input.getWidth(), (int) input.getHeight(), Bitmap.Config.ARGB_8888);
            // If input is null, getWidth throws inside the try, so the result is null and the
            // finally block skips release.
            input.copyToBitmap(bitmap);
        } catch (Exception e) {
            bitmap = null;
        } finally {
            if (releaseInput && input != null) {
                // Release happens even when copying failed, so a caller that passes true must not
                // use input afterwards.
                input.release();
            }
        }

        return bitmap;
    }

    public static Bitmap loadBitmap(String filePath) {
        BitmapInput input = loadState(filePath, false);
        // A missing or unreadable file gives a null input, which renderBitmap turns into a null
        // Bitmap; the file itself is kept.
        return renderBitmap(input, true);
    }
}
