/*
 * Holds ad parameters: one eagerly built shared instance reached through current(), a plain
 * settings record with a shared default, and factories that each return PFADInitParam.create()
 * with nothing further set.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad;

import com.pfAD.PFADInitParam;

public class AdParams extends com.pfAD.AdParamsBase {

    private static final AdParams CURRENT = new AdParams();

    /** The placement of the ad shown when the user leaves the launcher; ads are not rebuilt, so none. */
    public final String leaveAdId = "";

    /** The ad parameters in use. */
    public static AdParams current() {
        return CURRENT;
    }

    public static class AdSettings {
        /**
         * Public, static and not final, so any caller can reassign or edit it; only retryCount
         * starts non-zero, at 20.
         */
        public static AdSettings DEFAULT = new AdSettings();
        public String headline;
        public String body;
        public String callToAction;
        public int width;
        public int height;
        public int retryCount = 20;
        public String iconUrl;
        public String imageUrl;
    }

    public interface AdCallback {
    }

    /**
     * No factory sets any field, so every ad kind gets identically built parameters.
     */
    public static PFADInitParam getDefaultParams() {
        return PFADInitParam.create();
    }

    public static PFADInitParam getInterstitialParams() {
        return PFADInitParam.create();
    }

    public static PFADInitParam getNativeParams() {
        return PFADInitParam.create();
    }

    public static PFADInitParam getBannerParams() {
        return PFADInitParam.create();
    }

    public static PFADInitParam getRewardParams() {
        return PFADInitParam.create();
    }
}
