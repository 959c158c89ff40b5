/*
 * Decides which launcher features to switch off on weak devices. A feature is restricted when
 * total device memory is at or below that feature's bound. Most features are also restricted when
 * the current model is on a fixed low-memory list; banner and BC page use the memory bound alone.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.google.common.collect.ImmutableSet;
import com.pf.common.android.DeviceUtils;

import java.util.Set;

public final class LowMemoryRestriction
{
    private static final Set<DeviceInfo.DeviceModel> lowMemoryModels = ImmutableSet.of(
            new DeviceInfo.DeviceModel("samsung", "SM-J250G"
            ));

    public static boolean isLowMemoryDevice() {
        return lowMemoryModels.contains(DeviceInfo.DeviceModel.CURRENT);
    }

    public static boolean isLauncherBannerRestricted() {
        return DisableItem.LAUNCHER_BANNER.isMemoryRestricted();
    }

    public static boolean isLauncherCardsRestricted() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_CARDS.isMemoryRestricted();
    }

    public static boolean isLauncherHoroscopeRestricted() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_HOROSCOPE.isMemoryRestricted();
    }

    public static boolean isLauncherBackkeyAdRestricted() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_BACKKEY_AD.isMemoryRestricted();
    }

    public static boolean isLauncherBcPageRestricted() {
        return DisableItem.LAUNCHER_BC_PAGE.isMemoryRestricted();
    }

    public static boolean isLauncherTrendingRestricted() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_TRENDING.isMemoryRestricted();
    }

    private enum DisableItem {
        /**
         * Bounds are in KB to match getTotalMemoryKb, so 800 * 1024 = 819200 KB. The cards bound,
         * 1.1 * 1024 * 1024 = 1153433.6, is truncated by the cast to 1153433.
         */
        LAUNCHER_BANNER(800L * 1024),
        LAUNCHER_CARDS((long)(1.1 * 1024 * 1024)),
        LAUNCHER_HOROSCOPE(800L * 1024),
        LAUNCHER_BACKKEY_AD(800L * 1024),
        LAUNCHER_BC_PAGE(800L * 1024),
        LAUNCHER_TRENDING(800L * 1024),
        DFP_AD(800L * 1024)
        ;

        private final long memoryBound;

        DisableItem(final long memoryBound)
        {
            this.memoryBound = memoryBound;
        }

        public boolean isMemoryRestricted() {
            // When total memory is unknown (null), nothing is restricted by this check.
            final Integer totalMemoryKb = DeviceUtils.getTotalMemoryKb();
            return (totalMemoryKb != null) && (totalMemoryKb <= memoryBound);
        }
    }
}
