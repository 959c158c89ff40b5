package com.torletro.beautycircle.utility;

import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;

/**
 * Sharing to Twitter, through its app.
 */
public final class TwitterUtils {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    private TwitterUtils() {
    }

    /** Whether the Twitter app is installed on the device. */
    public static boolean isAvailable() {
        return PackageUtils.isPackageInstalled(PfCommon.getContext(), TWITTER_PACKAGE);
    }
}
