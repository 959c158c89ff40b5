/*
 * Turns makeup item settings into data the renderer can use: it reads intensity, saturation and
 * opacity from the selected color, finds mask paths and sizes through the current BeautyRegistry,
 * decodes masks into single-channel ALPHA_8 bitmaps, and copies a bitmap's raw pixels into a
 * FaceContourProfile. Mask lookups go from the setting's name to a mask list and then by maskIndex
 * into that list.
 */
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;

import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.utility.BitmapUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.nio.ByteBuffer;
import java.util.List;

final class MakeupBitmaps {

    /**
     * Extract red component bytes from the bitmap.
     */
    private static byte[] toBytes(Bitmap bitmap) {
        Preconditions2.checkNotNull(bitmap, "bitmap is null!!!");

        // EyeModel.toAlphaBytes is tried first; any Throwable from it falls through to the slower
        // per-pixel copy of the red channel below.
        try {
            return EyeModel.toAlphaBytes(bitmap);
        } catch (Throwable t) {
            // Fall back to reading the red component pixel by pixel.
        }


        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int stride = bitmap.getRowBytes();

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 && (stride / width) != 4) {
            throw new IllegalArgumentException("Unsupported bitmap!!! config=" + bitmap.getConfig()
                    + ", stride=" + stride + ", width=" + width);
        }

        // One byte per pixel in row-major order: in a 4x2 bitmap the pixel at column j=1, row i=1
        // lands at index 1*4+1=5.
        ByteBuffer byteBuffer = ByteBuffer.allocate(width * height);

        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                int argb = bitmap.getPixel(j, i);
                byteBuffer.put((byte) Color.red(argb));
            }
        }

        return byteBuffer.array();
    }

    /**
     * Intensity of the selected color, or 0 if there is none.
     */
    static int readIntensity(MakeupConfig.ItemSetting setting) {
        if (setting == null) {
            return 0;
        }

        int colorIndex = setting.getColorIndex();
        // The index must fall inside the color list; with three colors, index 3 or -1 yields 0
        // rather than throwing. readSaturation and readOpacity use the same guard.
        return (colorIndex > -1 && colorIndex < setting.getColors().size())
                ? setting.getColors().get(colorIndex).getIntensity()
                : 0;
    }

    static float readSaturation(MakeupConfig.ItemSetting setting) {
        if (setting == null) {
            return 0;
        }

        int colorIndex = setting.getColorIndex();
        return (colorIndex > -1 && colorIndex < setting.getColors().size())
                ? setting.getColors().get(colorIndex).getSaturation()
                : 0;
    }

    static int readOpacity(MakeupConfig.ItemSetting setting) {
        if (setting == null) {
            return 0;
        }

        int colorIndex = setting.getColorIndex();
        return (colorIndex > -1 && colorIndex < setting.getColors().size())
                ? setting.getColors().get(colorIndex).getOpacity()
                : 0;
    }

    static Bitmap loadMaskBitmap(MakeupConfig.ItemSetting setting) {
        // Null means no mask: a missing setting, an empty name, a negative mask index, or a name
        // with no registered masks.
        if (setting == null || TextUtils.isEmpty(setting.getName()) || setting.getMaskIndex() < 0) {
            return null;
        }

        // Infer mask image path.
        final String maskPath = resolveMaskPath(setting.getName(), setting.getMaskIndex());

        if (TextUtils.isEmpty(maskPath)) {
            return null;
        }

        // A decoded bitmap that is not ALPHA_8 is converted by the steps below; a null result
        // fails the check just after.
        Bitmap dst = BitmapUtils.decodeBitmapWithOptions(PfCommon.getContext(), maskPath, BitmapUtils.ALPHA_OPTIONS);

        if (Preconditions2.checkNotNull(dst).getConfig() == Bitmap.Config.ALPHA_8) {
            // Return the bitmap directly if it's already ALPHA_8.
            return dst;
        }

        // Compress 4 bytes into 1 for each pixel.
        byte[] a8bytes = toBytes(dst);
        // Width and height are taken from dst here because dst is recycled right after, once its
        // bytes have already been read out.
        Bitmap result = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), Bitmap.Config.ALPHA_8);

        // Free the AARRGGBB bitmap as soon as possible.
        dst.recycle();

        // Copy compressed bytes into memory space of the ALPHA_8 bitmap.
        result.copyPixelsFromBuffer(ByteBuffer.wrap(a8bytes));

        return result;
    }

    private static String resolveMaskPath(String makeupTag, int mask) {
        List<YMKPrimitiveData.Mask> masks = BeautyRegistry.getCurrent().getMasks(makeupTag);
        // List.get throws IndexOutOfBoundsException when the mask index is past the end of a
        // non-empty list.
        return CollectionUtils.isEmpty(masks) ? null : masks.get(mask).getPath();
    }

    static Point loadMaskSize(MakeupConfig.ItemSetting setting) {
        if (setting == null || TextUtils.isEmpty(setting.getName()) || setting.getMaskIndex() < 0) {
            return new Point();
        }

        List<YMKPrimitiveData.Mask> masks = BeautyRegistry.getCurrent().getMasks(setting.getName());
        // An empty Point, (0, 0), stands for no size instead of null, so callers need no null
        // check.
        return CollectionUtils.isEmpty(masks) ? new Point() : masks.get(setting.getMaskIndex()).getSize();
    }

    static FaceContourProfile toFaceContourProfile(Bitmap src, Point roi) {
        if (src == null || roi == null) {
            return null;
        }

        FaceContourProfile profile = new FaceContourProfile();
        profile.m_height = src.getHeight();
        profile.m_width = src.getWidth();
        profile.m_stride = src.getRowBytes();

        // The copy includes any row padding: m_stride keeps getRowBytes so readers can step over
        // it, and m_data holds rowBytes*height bytes.
        ByteBuffer buffer = ByteBuffer.allocate(src.getRowBytes() * src.getHeight());
        src.copyPixelsToBuffer(buffer);

        profile.m_data = buffer.array();
        // Only the ROI start point is recorded.
        profile.m_roi_start.x = roi.x;
        profile.m_roi_start.y = roi.y;

        return profile;
    }
}
