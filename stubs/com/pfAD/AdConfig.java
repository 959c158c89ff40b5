// Stand-in for the ad SDK's configuration (ads are not rebuilt here): the flags the app sets.
package com.pfAD;

public class AdConfig {
    public static boolean isCustomPackage;
    public static boolean isDebuggable;
}
