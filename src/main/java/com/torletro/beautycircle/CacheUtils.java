/*
 * Handles cache housekeeping. It wipes the app's internal and external cache directories once, in
 * the background, guarded by a stored flag. It also logs free memory before and after clearing the
 * image loader's memory cache.
 */
package com.torletro.beautycircle;

import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.pf.common.PfCommon;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import java.util.Locale;

public class CacheUtils {

    public static void clearLegacyCache() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The flag is written only after the deletions, so if the internal wipe throws,
                // the next call tries again.
                final boolean legacyCacheCleared = BeautyCircleLogger.getInstance().getBoolean("LegacyCacheCleared", false);
                if (!legacyCacheCleared) {
                    FileUtils2.deleteContents(PfCommon.getContext().getCacheDir());
                    // Only the external wipe is wrapped, so a failure there is logged and the flag
                    // is still set.
                    try {
                        FileUtils2.deleteContents(PfCommon.getContext().getExternalCacheDir());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    BeautyCircleLogger.getInstance().putBoolean("LegacyCacheCleared", true);
                }
            }
        });
    }

    public static void logMemoryUsage() {
        final long freeBefore = Runtime.getRuntime().freeMemory();
        Glide.get(PfCommon.getContext()).clearMemory();

        // Locale.US keeps the digit grouping separators the same whatever the device language.
        Log.d(String.format(Locale.US,
                               "Memory Total: %,d, Free Before: %,d, Free After: %,d",
                               Runtime.getRuntime().totalMemory(),
                               freeBefore,
                               Runtime.getRuntime().freeMemory()));
    }
}
