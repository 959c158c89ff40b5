package com.renvivel.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.pf.common.utility.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

/**
 * Decodes, draws and compresses the images that the social pages upload.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * How an image is shrunk and encoded before upload: the longer side is brought down to
     * maxSide (0 keeps the size), then the image is encoded as JPEG at the given quality.
     */
    public enum CompressSetting {
        PostPhoto(1280, 85),
        NoResize(0, 90);

        public final int maxSide;
        public final int quality;

        CompressSetting(int maxSide, int quality) {
            this.maxSide = maxSide;
            this.quality = quality;
        }
    }

    /** The bitmap behind the Uri, or null when it cannot be read or decoded. */
    public static Bitmap decodeBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            Log.w("ImageUtils", "decodeBitmap " + uri, e);
            return null;
        }
    }

    /** Fetches the image at url on the calling (background) thread; null when that fails. */
    public static Bitmap loadBitmap(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return Glide.with(activity).asBitmap().load(url).submit().get();
        } catch (Exception e) {
            Log.w("ImageUtils", "loadBitmap " + url, e);
            return null;
        }
    }

    /** Fetches the image at uri on the calling (background) thread; null when that fails. */
    public static Bitmap loadBitmap(Activity activity, Uri uri) {
        return loadBitmap(activity, uri != null ? uri.toString() : null);
    }

    /** A copy of the view's drawing cache, or null when the view has none. */
    public static Bitmap getDrawingCacheBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap cache = view.getDrawingCache();
        Bitmap copy = cache != null ? cache.copy(Bitmap.Config.ARGB_8888, false) : null;
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);
        return copy;
    }

    /** Draws the view into a new bitmap of its size (one inflated apart from a window, never laid out, at the size its content takes); null when it has none. */
    public static Bitmap drawViewToBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A new, unused path in the app's cache folder; extension null means ".jpg". */
    public static String createTempFilePath(Context context, String extension) {
        String ext = TextUtils.isEmpty(extension) ? ".jpg" : extension;
        return new File(context.getCacheDir(), "img_" + UUID.randomUUID() + ext).getPath();
    }

    /** The bitmap shrunk and encoded as the setting says. */
    public static byte[] compress(Bitmap bitmap, CompressSetting setting) {
        Bitmap scaled = bitmap;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (setting.maxSide > 0 && longer > setting.maxSide) {
            float ratio = (float) setting.maxSide / longer;
            scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                    Math.round(bitmap.getHeight() * ratio), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, setting.quality, out);
        return out.toByteArray();
    }
}
