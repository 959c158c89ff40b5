/*
 * Loads bitmaps decoded from asset paths into ImageViews through the ImageWorker pipeline, and
 * keeps one loader per Activity in a static map. The first getManager call for an activity builds
 * a loader with a memory-only cache and registers that cache with the activity's support fragment
 * manager. Later calls reuse the same loader until removeManager drops the entry. processBitmap is
 * the decode step the worker runs, and getDrawable performs the same cache-then-decode lookup
 * synchronously on the caller's thread.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.github.collections.map.SimpleMap;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.AssetUtils;

import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker.ImageCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker.ImageWorker;

public class AssetImageLoader extends ImageWorker {
    /**
     * Keyed by Activity instance; an entry stays here, holding its activity, until removeManager
     * is called for it.
     */
    private static final Map<Activity, AssetImageLoader> managers = new SimpleMap<>();

    /**
     * The view's context is cast straight to Activity, so a view whose context is only a
     * ContextWrapper throws ClassCastException here.
     */
    public static AssetImageLoader getManagerForView(View view) {
        return getManager((Activity) view.getContext());
    }

    public static AssetImageLoader getManager(Activity activity) {
        AssetImageLoader manager = managers.get(Preconditions2.checkNotNull(activity));
        if (manager == null) {
            manager = createManager(activity);
            managers.put(activity, manager);
        }

        return manager;
    }

    /**
     * The activity must also be a FragmentActivity because of the cast below. Turning the disk
     * cache off means decoded assets live only in the memory cache, sized by the 0.15 fraction.
     */
    public static AssetImageLoader createManager(Activity activity) {
        ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(activity, null);
        imageCacheParams.diskCacheEnabled = false;
        imageCacheParams.setMemCacheSizePercent(0.15F);

        AssetImageLoader manager = new AssetImageLoader(activity);
        manager.initImageCache(((FragmentActivity) activity).getSupportFragmentManager(), imageCacheParams);
        return manager;
    }

    /**
     * Only removes the map entry; a later getManager for the same activity builds a fresh loader
     * and cache.
     */
    public static void removeManager(Activity activity) {
        AssetImageLoader manager = managers.get(Preconditions2.checkNotNull(activity));
        if (manager != null) {
            managers.remove(Preconditions2.checkNotNull(activity));
        }
    }

    private AssetImageLoader(Activity activity) {
        super(activity);
    }

    @Override
    public Bitmap processBitmap(Object data, boolean useSuggestSize) {
        // String.valueOf turns a null key into the text "null", so the decode is attempted with
        // that path rather than failing here.
        return AssetUtils.decodeAsset(String.valueOf(data));
    }

    public static void displayImage(ImageView target, String imageUrl) {
        AssetImageLoader manager = AssetImageLoader.getManagerForView(target);
        manager.displayImage(imageUrl, target);
    }

    @Override
    @Deprecated
    public void loadImage(Object data, ImageView imageView, Object nil) {
        super.loadImage(data, imageView, nil);
    }

    public void displayImage(String imageUrl, ImageView target) {
        // Forwards to the three-argument loadImage with false in its last slot; that override just
        // delegates to ImageWorker.
        loadImage(imageUrl, target, false);
    }

    /**
     * Returns null for a null or empty path. Otherwise a memory-cache hit is returned as is, and a
     * miss decodes the asset on this thread and caches the drawable under the same key. A failed
     * decode is not cached, so it is retried on the next call.
     */
    public BitmapDrawable getDrawable(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        final ImageCache imageCache = getImageCache();
        BitmapDrawable value = null;
        if (imageCache != null) {
            value = imageCache.getBitmapFromMemCache(createCacheKey(imageUrl));
        }

        if (value == null) {
            Bitmap bitmap = processBitmap(imageUrl, false);
            if (bitmap != null) {
                value = new BitmapDrawable(resources, bitmap);
                if (imageCache != null) {
                    imageCache.addBitmapToMemoryCache(createCacheKey(imageUrl), value);
                }
            }
        }

        return value;
    }

    /**
     * The listener travels in the same slot that displayImage fills with false.
     */
    public void displayWithListener(String key, ImageView target, BitmapProcessor listener) {
        super.loadImage(key, target, listener);
    }
}
