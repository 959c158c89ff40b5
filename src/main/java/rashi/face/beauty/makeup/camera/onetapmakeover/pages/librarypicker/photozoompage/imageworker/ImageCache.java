/*
 * Callers get the cache through getInstance, which finds or creates a retained fragment under a
 * fixed tag and builds the cache in it on first use. Drawables go into the memory LRU, and their
 * bitmaps go into a disk LRU whose file names are MD5 hashes of the keys. The fields diskCache and
 * diskCacheStarting are shared by every thread and guarded by diskCacheLock. When a disk cache is
 * configured, initDiskCache must run once, because until then getCachedBitmap blocks. clearCache,
 * flush and close act on the disk cache under the same lock.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view.RecyclingBitmapDrawable;

/**
 * Two-level cache of decoded images for an ImageWorker: drawables in memory (an LRU sized in
 * kilobytes) and, when enabled, compressed bitmaps in a disk LRU under the app's cache folder.
 * One instance per fragment manager is kept in a retained fragment, so it outlives a
 * configuration change.
 */
public class ImageCache {
    /**
     * The retained fragment is looked up under this tag, so every call with the same fragment
     * manager reaches the same cache.
     */
    private static final String FRAGMENT_TAG = "ImageCache";
    /**
     * The disk cache is opened with one value per entry, so each entry's only file sits at index
     * 0.
     */
    private static final int DISK_CACHE_INDEX = 0;

    private final ImageCacheParams params;
    private final LruCache<String, BitmapDrawable> memoryCache;
    private final Object diskCacheLock = new Object();
    private DiskLruCache diskCache;
    /**
     * This is true from construction until initDiskCache finishes whenever a disk cache is
     * configured, and disk lookups wait while it is true.
     */
    private boolean diskCacheStarting;

    private ImageCache(ImageCacheParams params) {
        this.params = params;
        // Without a disk cache there is nothing to wait for.
        diskCacheStarting = params.diskCacheEnabled && params.diskCacheDir != null;
        // The maximum is in kilobytes, because sizeOf below measures entries in kilobytes.
        memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // This runs on eviction, on removal and on replacement, and tells a recycling
                // drawable that the cache no longer holds it.
                if (oldValue instanceof RecyclingBitmapDrawable) {
                    ((RecyclingBitmapDrawable) oldValue).setCaching(false);
                }
            }

            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // For example, a 1000x1000 ARGB_8888 bitmap takes 4,000,000 bytes, which is 3906
                // KB, so the default 5120 KB cache holds only one such image.
                int kilobytes = bitmap == null ? 0 : bitmap.getByteCount() / 1024;
                // A null bitmap or one under 1 KB still counts as 1, so no entry is free.
                return Math.max(kilobytes, 1);
            }
        };
    }

    /**
     * The cache kept for this fragment manager, made with params on first use.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        // params only matter when the fragment has no cache yet, so params passed to later calls
        // are ignored.
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(params);
        }
        return fragment.cache;
    }

    /**
     * Opens the disk cache; lookups on disk wait until this has run.
     */
    public void initDiskCache() {
        synchronized (diskCacheLock) {
            // The disk cache is opened only if it was never opened or has been closed, and only
            // when the params configure one.
            if ((diskCache == null || diskCache.isClosed()) && params.diskCacheEnabled && params.diskCacheDir != null) {
                File dir = params.diskCacheDir;
                // If the folder can't be made, diskCache stays null, writes go to memory only, and
                // disk lookups return null.
                if (dir.isDirectory() || dir.mkdirs()) {
                    try {
                        // The arguments are app version 1, one value per entry, and a maximum size
                        // in bytes.
                        diskCache = DiskLruCache.open(dir, 1, 1, params.diskCacheSize);
                    } catch (IOException e) {
                        diskCache = null;
                    }
                }
            }
            // The flag is cleared and waiters are woken even when opening failed, so
            // getCachedBitmap never blocks after this has run.
            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
    }

    /**
     * Keeps the drawable in memory and its bitmap on disk.
     */
    public void addBitmapToCache(String key, BitmapDrawable value) {
        if (key == null || value == null) {
            return;
        }
        // The memory cache is filled first and outside the lock, so the image is in memory even
        // when the disk write fails.
        addBitmapToMemoryCache(key, value);
        synchronized (diskCacheLock) {
            if (diskCache == null || value.getBitmap() == null) {
                return;
            }
            String diskKey = hashKey(key);
            try {
                // An entry already on disk is kept, not rewritten.
                if (diskCache.get(diskKey) == null) {
                    DiskLruCache.Editor editor = diskCache.edit(diskKey);
                    if (editor != null) {
                        // The stream is closed before the commit, so the committed file is
                        // complete.
                        try (OutputStream out = new FileOutputStream(editor.getFile(DISK_CACHE_INDEX))) {
                            // This uses the params' format and quality, which default to JPEG at
                            // 70.
                            value.getBitmap().compress(params.compressFormat, params.compressQuality, out);
                        }
                        editor.commit();
                    }
                }
            } catch (IOException e) {
                // The image stays in memory only.
            }
        }
    }

    public void addBitmapToMemoryCache(String key, BitmapDrawable value) {
        if (key == null || value == null) {
            return;
        }
        // The flag marks the drawable as held by the cache until entryRemoved clears it.
        if (value instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) value).setCaching(true);
        }
        memoryCache.put(key, value);
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    /**
     * The bitmap kept on disk under key, or null. Waits while the disk cache is being opened.
     */
    public Bitmap getCachedBitmap(String key) {
        synchronized (diskCacheLock) {
            // The wait sits in a loop, so a wakeup that comes before initDiskCache has finished
            // waits again.
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the lookup gives up with no bitmap.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (diskCache == null || key == null) {
                return null;
            }
            try {
                DiskLruCache.Value value = diskCache.get(hashKey(key));
                return value == null ? null : BitmapFactory.decodeFile(value.getFile(DISK_CACHE_INDEX).getPath());
            } catch (IOException e) {
                return null;
            }
        }
    }

    public void clearCache() {
        memoryCache.evictAll();
        synchronized (diskCacheLock) {
            // The flag is set again, so lookups made during the clear wait until initDiskCache
            // below reopens an empty cache.
            diskCacheStarting = params.diskCacheEnabled && params.diskCacheDir != null;
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    // delete removes every entry's file and closes the cache.
                    diskCache.delete();
                } catch (IOException e) {
                    // Nothing left to clear.
                }
                diskCache = null;
            }
        }
        initDiskCache();
    }

    public void flush() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    // Kept for the next flush.
                }
            }
        }
    }

    public void close() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                    }
                } catch (IOException e) {
                    // Already unusable.
                }
                // After close, adds reach memory only and disk lookups return null, until
                // initDiskCache opens the cache again.
                diskCache = null;
            }
        }
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // The sign argument 1 reads the digest as a positive number, and %032x pads it to 32
            // hex digits, so every key maps to a fixed-length file name.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // The mask gives the hash as an unsigned 32-bit number, so a hashCode of -1 becomes
            // "4294967295" and the name never holds a minus sign.
            return String.valueOf(key.hashCode() & 0xffffffffL);
        }
    }

    /**
     * Sizes and places of the cache. A null unique name keeps nothing on disk.
     */
    public static class ImageCacheParams {
        /**
         * 5120 KB by default, in the same unit that sizeOf uses.
         */
        public int memCacheSize = 5 * 1024; // kilobytes
        /**
         * 10 MiB by default.
         */
        public long diskCacheSize = 10 * 1024 * 1024; // bytes
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        public int compressQuality = 70;
        public boolean diskCacheEnabled = true;

        public ImageCacheParams(Context context, String uniqueName) {
            // A null name leaves diskCacheDir null, so the cache starts with diskCacheStarting
            // false and lookups never wait.
            diskCacheDir = uniqueName == null ? null : new File(context.getCacheDir(), uniqueName);
        }

        /**
         * The memory cache gets this share (0.01 to 0.8) of the largest heap the app may use.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            // For example, 0.25 with a 64 MiB maximum heap (67,108,864 bytes) gives 0.25 *
            // 67108864 / 1024 = 16384 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Holds the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because the fragment instance survives activity recreation, its cache field, and
            // with it both cache levels, are reused.
            setRetainInstance(true);
        }
    }
}
